/*
 * Builds a rules book for the device language and serves it to screens through LiveData. loadData
 * looks up a configured text URL. If that URL matches the one saved in preferences, it restores
 * the JSON copy kept there. Otherwise it downloads the plain text, parses it line by line into
 * topics, rule groups, rules, glossary entries, introduction and credits, then saves the JSON and
 * the URL. The lookup and filter methods read the in-memory rulesBook, so they give useful results
 * only after result has been posted.
 */
package br.com.pelrivo.viewModel

import android.content.Context

import androidx.lifecycle.MutableLiveData

import br.com.pelrivo.data.rest.CompetitiveRulesAPI
import br.com.pelrivo.model.general.Glossary
import br.com.pelrivo.model.general.ICompetitiveRulesItems
import br.com.pelrivo.model.rest.GlossaryItem
import br.com.pelrivo.model.rest.Rule
import br.com.pelrivo.model.rest.RuleGroup
import br.com.pelrivo.model.rest.RulesBook
import br.com.pelrivo.model.rest.Topic
import br.com.pelrivo.utils.LanguageUtils
import br.com.pelrivo.utils.UserPreferencesUtils

import com.google.gson.Gson

import java.util.Scanner

class CompetitiveRulesViewModel(context: Context): BaseViewModel(context) {
    /**
     * Receives the book after a fresh parse or after a restore from preferences.
     */
    val result = MutableLiveData<RulesBook>()
    val apiError = MutableLiveData<Boolean>()
    val apiEmptyResponse = MutableLiveData<Boolean>()
    /**
     * Filter results are posted here rather than returned; a null value means the topic or group
     * had no list.
     */
    val filteredRuleGroups = MutableLiveData<List<ICompetitiveRulesItems>?>()
    val filteredGlossaryItems = MutableLiveData<List<ICompetitiveRulesItems>?>()
    val filteredRuleGroupRules = MutableLiveData<List<ICompetitiveRulesItems>?>()

    /**
     * getDataLocally replaces this object, while persistResponseLocally refills the same instance
     * in place.
     */
    private var rulesBook: RulesBook = RulesBook()
    /**
     * Rule that continuation and "Example: " lines are appended to; it is not cleared between
     * parses.
     */
    private var lastRule: Rule? = null

    fun loadData() {
        val deviceLanguage = LanguageUtils.deviceLanguage
        // The configuration key depends on the language, so each language can point to its own
        // rules file.
        genericData.getStringValue("Configuration/bookRulesUrl/${deviceLanguage}", { url ->
            if (url.isNotEmpty()) {
                val currentUrl = UserPreferencesUtils(context).getString("bookRulesUrl")
                // A matching saved URL means the cached JSON already holds this file, so nothing
                // is downloaded.
                if (currentUrl == url) {
                    getDataLocally()
                } else {
                    // For example "base/dir/rules.txt" gives fileName "rules.txt" and baseUrl
                    // "base/dir/"; replace removes every occurrence of the file name.
                    val urlSplit = url.split("/")
                    val fileName = urlSplit[urlSplit.lastIndex]
                    val baseUrl = url.replace(fileName, "")

                    val api = CompetitiveRulesAPI(baseUrl, fileName)
                    api.getData({
                        persistResponseLocally(url, it)
                    }, {
                        apiError.postValue(true)
                    })
                }
            } else {
                // With no configured URL, the cached copy is the only source.
                getDataLocally()
            }
        }, {
            apiError.postValue(true)
        })
    }

    fun getTopicTitle(topicID: String) : String? {
        // first throws NoSuchElementException when no topic has this id; the result is null only
        // when topics or title is null.
        return rulesBook.topics?.first { it.id == topicID }?.title
    }

    fun getTopicRuleGroups(topicID: String) : List<ICompetitiveRulesItems>? {
        return rulesBook.topics?.first { it.id == topicID }?.ruleGroups
    }

    fun filterTopicRuleGroups(topicID: String, expression: String) {
        val topic = rulesBook.topics?.first { it.id == topicID }
        // Case-insensitive match on id or title; an empty expression keeps every group, and null
        // fields never match.
        val filteredGroups = topic?.ruleGroups?.filter { ruleGroup ->
            ruleGroup.id?.contains(expression, ignoreCase = true) == true || ruleGroup.title?.contains(expression, ignoreCase = true) == true
        }
        filteredRuleGroups.postValue(filteredGroups)
    }

    fun getRuleGroupTitle(topicID: String, ruleGroupID: String) : String? {
        return rulesBook.topics?.first { it.id == topicID }?.ruleGroups?.first { it.id == ruleGroupID }?.title
    }

    fun getRuleGroupRules(topicID: String, ruleGroupID: String) : List<ICompetitiveRulesItems>? {
        return rulesBook.topics?.first { it.id == topicID }?.ruleGroups?.first { it.id == ruleGroupID }?.rules
    }

    fun filterRuleGroupRules(topicID: String, ruleGroupID: String, expression: String) {
        // Same chained lookup as getRuleGroupRules, so an unknown topic or group id throws.
        val ruleGroup = rulesBook.topics?.first { it.id == topicID }?.ruleGroups?.first { it.id == ruleGroupID }
        val filteredRules = ruleGroup?.rules?.filter { rule ->
            rule.id?.contains(expression, ignoreCase = true) == true || rule.value?.contains(expression, ignoreCase = true) == true
        }
        filteredRuleGroupRules.postValue(filteredRules)
    }

    fun getGlossaryItems() : List<ICompetitiveRulesItems>? {
        return rulesBook.glossary
    }

    fun filterGlossaryItems(expression: String) {
        // Matches on the term name or its description text.
        val filteredItems = rulesBook.glossary?.filter { item ->
            item.name?.contains(expression, ignoreCase = true) == true || item.description?.contains(expression, ignoreCase = true) == true
        }
        filteredGlossaryItems.postValue(filteredItems)
    }

    fun getTopicsAndGlossary() : List<ICompetitiveRulesItems> {
        val result: MutableList<ICompetitiveRulesItems> = mutableListOf()
        rulesBook.topics?.forEach {
            result.add(it)
        }
        // A single Glossary entry is always appended after the topics, so the list is never empty.
        result.add(Glossary())
        return result
    }

    /**
     * Parses the rules text with flags that track the current section; lines are routed by content
     * and by those flags.
     */
    private fun persistResponseLocally(url: String, txtRules: String) {
        rulesBook.title = "Magic: The Gathering Comprehensive Rules"
        rulesBook.introduction = ""
        rulesBook.topics = mutableListOf()
        rulesBook.glossary = mutableListOf()
        rulesBook.credits = ""

        val scanner = Scanner(txtRules)
        var inContents = false
        var inGlossary = false
        var inCredits = false

        var creditsControlCount = 0
        var glossaryControlCount = 0

        while (scanner.hasNextLine()) {
            val line = scanner.nextLine()

            // Section headers are not added as content
            var addEntireLine = true

            // The title line is skipped before any section flag is checked.
            if (line == "Magic: The Gathering Comprehensive Rules") {
                continue
            }

            // From here on, numbered lines are handled by addContents, both in the table of
            // contents and in the body, until the second "Glossary" or "Credits".
            if (line == "Contents") {
                inContents = true
                addEntireLine = false
            }
            // The first occurrence of "Credits" and "Glossary" is in the table of contents
            if (line == "Credits") {
                addEntireLine = false
                creditsControlCount += 1
                // Only the second "Credits" header starts the credits; it also closes the glossary
                // and contents.
                if (creditsControlCount == 2) {
                    inCredits = true
                    inGlossary = false
                    inContents = false
                }
            }
            if (line == "Glossary") {
                addEntireLine = false
                glossaryControlCount += 1
                // The second "Glossary" header switches parsing from rules to glossary terms.
                if (glossaryControlCount == 2) {
                    inGlossary = true
                    inContents = false
                }
            }

            if (addEntireLine) {
                // Example lines extend the last rule in any section.
                if (line.startsWith("Example: ")) {
                    updateRuleValue(line)
                } else if (inContents) {
                    addContents(line)
                } else if (inGlossary) {
                    // Blank lines between glossary entries are skipped; a non-blank line is taken
                    // as the term name.
                    if (line != "") {
                        var description = ""
                        var descriptionLine: String? = null
                        // The description runs until the next blank line
                        while (descriptionLine != "") {
                            descriptionLine = scanner.nextLine()
                            // A blank line sets descriptionLine to "", so continue ends the loop.
                            // nextLine throws if the input runs out before a blank line.
                            if (descriptionLine == null || descriptionLine == "") {
                                continue
                            }
                            if (description == "") {
                                description = descriptionLine
                            } else {
                                // Description lines are joined with " \n ".
                                description += " \n "+descriptionLine
                            }
                        }

                        addGlossary(line, description)
                    }
                } else if (inCredits) {
                    addCredits(line)
                } else {
                    addIntroduction(line)
                }
            }
        }

        scanner.close()
        // addIntroduction turns the heading followed by a blank line into "Introduction\n\n", and
        // that prefix is removed here.
        rulesBook.introduction = rulesBook.introduction?.replace("Introduction\n\n", "")

        // Save data and User Preference
        persistRulesBook()
        // The URL is saved after the data, so the next loadData treats the cache as current.
        UserPreferencesUtils(context).savePreference("bookRulesUrl", url)

        result.postValue(rulesBook)
    }

    private fun persistRulesBook() {
        val preferences = UserPreferencesUtils(context)
        // The whole book is stored as one JSON string that getDataLocally reads back.
        val json = Gson().toJson(rulesBook)
        preferences.savePreference("bookRulesData", json)
    }

    private fun addIntroduction(line: String) {
        // Leading blank lines are dropped, and each later blank line becomes a paragraph break.
        // Consecutive text lines are joined with no separator.
        if (line == "" && rulesBook.introduction == "") {
            return
        }

        if (line == "") {
            rulesBook.introduction += "\n\n"
        } else {
            rulesBook.introduction += line
        }
    }

    private fun addContents(line: String) {
        if (line != "") {
            // Uses the text before the first dot. "1. Game Concepts" gives 1, a topic. In "100.
            // General" the first token "100." has length 4 and 100 ≥ 100, so it is a rule group.
            // "100.1a Text" has a token of length 6, so it is a rule.
            val leadingNumber = line.split(".")[0].toIntOrNull()
            if (leadingNumber != null) {
                val firstTokenLength = line.split(" ")[0].length
                val ruleId = line.split(".")[0].toInt()

               if (firstTokenLength > 4) {
                    addRule(line)
                } else if (ruleId < 100) {
                    addTopic(line)
                } else {
                    addRuleGroup(line)
                }
            } else {
                // Unnumbered text inside contents continues the last rule.
                updateRuleValue(line)
            }
        }
    }

    private fun addTopic(line: String) {
        // The id is the text before the first dot and the title the text after it. A repeated id,
        // such as a body heading already listed in the contents, is ignored.
        val id = line.split(".")[0].trim()
        val topic = rulesBook.topics?.firstOrNull { it.id == id}

        if (topic == null) {
            val title = line.split(".")[1].trim()
            rulesBook.topics?.add(Topic(id, title, mutableListOf()))
        }
    }

    private fun addRule(line: String) {
        // The topic is the first character, so "100.1a" maps to topic "1" and group "100".
        val topicId = line.substring(0, 1)
        val separatorIndex = line.indexOf(" ")
        val id = line.substring(0, separatorIndex)
        val value = line.substring(separatorIndex + 1)

        val ruleGroupId = id.split(".")[0]
        val topic = rulesBook.topics?.firstOrNull { it.id == topicId }
        val ruleGroup = topic?.ruleGroups?.firstOrNull { it.id == ruleGroupId }

        val currentRule = ruleGroup?.rules?.firstOrNull { it.id == id }

        if (currentRule == null) {
            val rule = Rule(id, value)
            lastRule = rule

            // If the group is missing, the rule is not stored but still becomes lastRule.
            ruleGroup?.rules?.add(rule)
        }
    }

    private fun updateRuleValue(line: String) {
        // Does nothing before the first rule exists, because the safe-call assignment is skipped.
        lastRule?.value = lastRule?.value + "\n" + line
    }


    private fun addRuleGroup(line: String) {
        val topicId = line.substring(0, 1)
        val id = line.split(".")[0].trim()

        val topic = rulesBook.topics?.firstOrNull { it.id == topicId }
        val ruleGroup = topic?.ruleGroups?.firstOrNull { it.id == id }

        // A group is added only when its topic already exists, so a group that appears before its
        // topic is lost.
        if (ruleGroup == null && topic != null) {
            val title = line.split(".")[1].trim()
            topic.ruleGroups?.add(RuleGroup(id, title, mutableListOf()))
        }
    }

    private fun addGlossary(name: String, description: String) {
        rulesBook.glossary?.add(GlossaryItem(name, description))
    }

    private fun addCredits(line: String) {
        // Leading blank lines are dropped, and each later blank line adds a single newline.
        if (line == "" && rulesBook.credits == "") {
            return
        }

        if (line == "") {
            rulesBook.credits += "\n"
        } else {
            rulesBook.credits += line
        }
    }

    private fun getDataLocally() {
        val storedJson = UserPreferencesUtils(context).getString("bookRulesData")
        // An empty stored value means no book was ever saved, and this is reported as an empty
        // response.
        if (storedJson.isNotEmpty()) {
            rulesBook = Gson().fromJson(storedJson, RulesBook::class.java)
            result.postValue(rulesBook)
        } else {
            apiEmptyResponse.postValue(true)
        }
    }

}
