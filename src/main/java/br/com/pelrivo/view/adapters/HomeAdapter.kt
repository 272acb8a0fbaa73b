/*
 * Builds a mixed home-screen list in a RecyclerView from a caller-owned list of IHomeItems, where
 * a null entry stands for a loading row. getItemViewType reads each item's type code,
 * onCreateViewHolder turns that code into one of seven holders, and onBindViewHolder casts the
 * holder by the item's runtime class and binds it. The holders cover a profile header, an ad
 * banner, a title, a nested spoiler carousel, a feed card and an image banner carousel. User taps
 * go back through HomeAdapterListener, which is also handed down to the nested SpoilerAdapter.
 */
package br.com.pelrivo.view.adapters

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.Banner
import br.com.pelrivo.model.firebase.Feed
import br.com.pelrivo.model.firebase.Spoiler
import br.com.pelrivo.model.firebase.SpoilerCard
import br.com.pelrivo.model.general.configurations.PatreonTiers
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.model.general.homeData.AdMobHome
import br.com.pelrivo.model.general.homeData.BannersHome
import br.com.pelrivo.model.general.homeData.FeedHome
import br.com.pelrivo.model.general.homeData.HeaderHome
import br.com.pelrivo.model.general.homeData.IHomeItems
import br.com.pelrivo.model.general.homeData.SpoilersHome
import br.com.pelrivo.model.general.homeData.TitleHome
import br.com.pelrivo.utils.AdMobUtils
import br.com.pelrivo.utils.BitmapUtils
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.HomeActivity
import com.limerse.slider.ImageCarousel
import com.limerse.slider.listener.CarouselListener
import com.limerse.slider.model.CarouselItem
import com.squareup.picasso.Picasso
import kotlin.math.roundToInt

/**
 * dataSource is the caller's own MutableList, and showLoading and updateList change it in place,
 * so the caller and the adapter see the same contents.
 */
class HomeAdapter(
    val context: Context,
    private val dataSource: MutableList<IHomeItems?>,
    private val listener: HomeAdapterListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The inflater is built once from the adapter's context, and every row layout in
     * onCreateViewHolder is inflated through it.
     */
    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Appends a null entry. getItemViewType maps null to 0, which falls into the else branch of
     * onCreateViewHolder and shows a progress row at the end of the list.
     */
    fun showLoading() {
        dataSource.add(null)
        notifyItemInserted(dataSource.size - 1)
    }

    /**
     * Clears the list and refills it with the given items.
     */
    fun updateList(data: List<IHomeItems>) {
        this.dataSource.clear()
        this.dataSource.addAll(data)
    }

    /**
     * Any view type other than the six TYPE_ constants, including the 0 used for null entries,
     * inflates the progress row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_FEED -> {
                val view = inflater.inflate(R.layout.list_item_feed, parent, false)
                FeedsViewHolder(view)
            }
            TYPE_SPOILER -> {
                val view = inflater.inflate(R.layout.list_item_spoiler, parent, false)
                SpoilerViewHolder(context, view)
            }
            TYPE_HEADER -> {
                val view = inflater.inflate(R.layout.list_item_header, parent, false)
                HeaderViewHolder(view)
            }
            TYPE_ADMOB -> {
                val view = inflater.inflate(R.layout.list_item_admob_banner, parent, false)
                AdMobBannerViewHolder(view)
            }
            TYPE_TITLE -> {
                val view = inflater.inflate(R.layout.list_item_title, parent, false)
                TitleViewHolder(view)
            }
            TYPE_BANNERS -> {
                val view = inflater.inflate(R.layout.list_item_banners, parent, false)
                BannersViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.row_progress, parent, false)
                LoadingViewHolder(view)
            }
        }
    }

    /**
     * A null entry yields 0, which matches no TYPE_ constant. For example, after showLoading on a
     * three-item list, position 3 returns 0.
     */
    override fun getItemViewType(position: Int): Int {
        return dataSource[position]?.type ?: 0
    }

    /**
     * Each cast assumes the item's type code matched the holder that onCreateViewHolder built for
     * it. A mismatch throws ClassCastException, and null entries are skipped, so loading rows get
     * no binding.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = dataSource[position]
        item?.let {
            if (item is FeedHome) (holder as FeedsViewHolder).bind(item.feed, listener)
            if (item is SpoilersHome) (holder as SpoilerViewHolder).bind(item.spoiler, listener)
            if (item is HeaderHome) (holder as HeaderViewHolder).bind(context)
            if (item is AdMobHome) (holder as AdMobBannerViewHolder).bind(context)
            if (item is TitleHome) (holder as TitleViewHolder).bind(item.title)
            if (item is BannersHome) (holder as BannersViewHolder).bind(context, item.banners, listener)
        }
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    /**
     * Fills the profile header from values stored in user preferences, several of them under keys
     * suffixed with the stored user ID.
     */
    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val profilePictureImageView: ImageView = itemView.findViewById(R.id.profile_picture_home_imageview)
        private val accountTypeImageView: ImageView = itemView.findViewById(R.id.accountTypeImageView)
        private val accountTypeTextView: TextView = itemView.findViewById(R.id.accountTypeTextView)
        private val userNameTextView: TextView = itemView.findViewById(R.id.username_home_textview)
        private val arenaIDTextView: TextView = itemView.findViewById(R.id.arena_id_home_textview)

        fun bind(applicationContext: Context) {

            val textTemplate = applicationContext.getString(R.string.header_account_type)

            val userPreferencesUtils = UserPreferencesUtils(applicationContext)

            val userID = userPreferencesUtils.getString(UserConfiguration.USER_ID.value)

            val userProfilePicturePath = userPreferencesUtils.getString("userProfilePicturePath_$userID")

            val patreonTier = userPreferencesUtils.getString(UserConfiguration.PATREON_TIER.value)

            // The stored tier string is expected as two parts joined by " - ", and the text after
            // the first separator goes into the template. For example, "Tier - Gold" shows "Gold".
            // Without a separator, the fixed fallback label is shown and the tier image is left as
            // it is.
            if (patreonTier.contains(" - ")) {
                val text = String.format(textTemplate, patreonTier.split(" - ")[1])
                accountTypeTextView.text = text
                PatreonTiers.from(patreonTier)?.getImage()?.let { accountTypeImageView.setImageResource(it) }
            } else {
                val text = String.format(textTemplate, "Freemium")
                accountTypeTextView.text = text
            }

            // An empty stored path skips decoding and keeps the layout's default picture.
            if (userProfilePicturePath != "") {

                // Converts 100 dp into pixels for the decode target. At a density of 2.0 this
                // gives 200 px square.
                val imageSize = 100
                val imageSizePx =
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        imageSize.toFloat(),
                        userPreferencesUtils.context.resources.displayMetrics
                    ).toInt()
                val bitmap = BitmapUtils.decodeImageFromFiles(
                    userProfilePicturePath,
                    imageSizePx,
                    imageSizePx
                )
                profilePictureImageView.setImageBitmap(bitmap)

            }

            // An empty name or arena code leaves the TextView's current text unchanged.
            val userName = userPreferencesUtils.getString("userName_$userID")
            if (userName != "") {
                userNameTextView.text = userName
            }

            val userArenaID = userPreferencesUtils.getString("userArenaID_$userID")
            if (userArenaID != "") {
                arenaIDTextView.text = "Arena Code: $userArenaID"
            }

        }

    }

    class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class AdMobBannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val adView: FrameLayout = itemView.findViewById(R.id.adViewContainer_adapter)

        /**
         * Every bind asks AdMobUtils to show an adaptive banner in the container, sized with the
         * window manager taken from the given context.
         */
        fun bind(applicationContext: Context) {
            val windowManager = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            AdMobUtils.showAdaptiveBanner(
                applicationContext,
                windowManager,
                adView
                , "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            )
        }
    }

    class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val titleTextView: TextView = itemView.findViewById(R.id.list_item_home_title_textview)

        fun bind(title: String) {
            titleTextView.text = title
        }
    }

    class SpoilerViewHolder(val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val spoilerRecyclerView: RecyclerView = itemView.findViewById(R.id.spoiler_listitem_recyclerview)

        /**
         * Builds the horizontal card strip again on every bind, with a fresh layout manager and a
         * fresh SpoilerAdapter.
         */
        fun bind(spoiler: Spoiler, listener: HomeAdapterListener) {

            spoilerRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

            // Takes the map's values in reverse iteration order and keeps at most nine. For
            // example, 12 cards give the last 9 in reverse order, and a null map gives an empty
            // list.
            val cards = spoiler.cards?.values?.reversed()?.take(9)?.toMutableList() ?: mutableListOf()

            // An empty SpoilerCard is always put at index 0, so the real cards start at index 1.
            cards.add(0, SpoilerCard())

            val exclusivePreview = spoiler.previewCard

            // Only when a preview card exists and hasExclusivePreview is true is a marker card
            // built from its back inserted at index 1. This pushes the real cards to index 2, so 9
            // cards become a list of 11.
            if (null != exclusivePreview && spoiler.hasExclusivePreview) cards.add(1, SpoilerCard("", "**preview**", true, exclusivePreview.getCardBack()))

            val adapter = SpoilerAdapter(context, cards, listener)
            spoilerRecyclerView.adapter = adapter
            // The adapter was just attached, so this call only asks the strip to lay out the new
            // list in full.
            adapter.notifyDataSetChanged()

        }

    }

    class FeedsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val titleTextView: TextView = itemView.findViewById(R.id.feed_listitem_title)
        private val authorTextView: TextView = itemView.findViewById(R.id.feed_listitem_author)
        private val logoImageView: ImageView = itemView.findViewById(R.id.feed_listitem_logo)
        private val shareButton: ImageView = itemView.findViewById(R.id.feed_listitem_share)
        private val backgroundImageView: ImageView = itemView.findViewById(R.id.feed_listitem_background_image)

        /**
         * Click listeners are set again on each bind, so a recycled row always reports the feed it
         * now shows.
         */
        fun bind(feed: Feed, listener: HomeAdapterListener) {
            titleTextView.text = feed.title
            authorTextView.text = feed.authorName
            loadImages(feed)
            itemView.setOnClickListener {
                listener.onItemClick(FeedHome(feed))
            }
            shareButton.setOnClickListener {
                listener.onShareItem(feed)
            }
        }

        /**
         * Picks a logo and a background for the feed by exact match on its source string. One
         * source uses the same drawable for both views and skips the URL logic entirely.
         */
        private fun loadImages(feed: Feed) {

            if (feed.source == "MypCards") {
                Picasso.get().load(R.drawable.ic_myp).into(backgroundImageView)
                Picasso.get().load(R.drawable.ic_myp).into(logoImageView)
            } else {

                var logoResource = R.drawable.ic_ligamagic_logo
                var backgroundResource = R.drawable.ic_mtg_goldfish_logo

                // Each branch overwrites both starting values, and unknown sources fall back to
                // the app icon for both.
                when (feed.source) {
                    "LigaMagic" -> {
                        logoResource = R.drawable.ic_ligamagic_logo
                        backgroundResource = R.drawable.ic_ligamagic_logo
                    }
                    "MTGGoldFish" -> {
                        logoResource = R.drawable.ic_mtg_goldfish_logo
                        backgroundResource = R.drawable.ic_mtg_goldfish_logo
                    }
                    "ChannelFireBall" -> {
                        logoResource = R.drawable.ic_channel_fb_logo
                        backgroundResource = R.drawable.ic_channel_fb_wallpaper
                    }
                    "CardsRealm" -> {
                        logoResource = R.drawable.cardsrealm
                        backgroundResource = R.drawable.ic_cards_real_wallpaper
                    }
                    "SCG" -> {
                        logoResource = R.drawable.ic_scg_logo_white
                        backgroundResource = R.drawable.ic_scg_wallpaper
                    }
                    else -> {
                        logoResource = R.drawable.appicon
                        backgroundResource = R.drawable.appicon
                    }
                }

                // A valid background URL is loaded from the network, with the source's drawable
                // shown on error. Otherwise the drawable is loaded directly.
                if (URLUtil.isValidUrl(feed.backgroundImageURL)) {
                    Picasso.get()
                        .load(feed.backgroundImageURL)
                        .error(backgroundResource)
                        .noFade()
                        .into(backgroundImageView)
                } else {
                    Picasso.get().load(backgroundResource).into(backgroundImageView)
                }

                Picasso.get().load(logoResource).into(logoImageView)
            }
        }

    }

    class BannersViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val bannersCarousel: ImageCarousel = itemView.findViewById(R.id.bannersCarousel)

        /**
         * Binds only when the context is a HomeActivity, and with any other context the carousel
         * is left untouched.
         */
        fun bind(applicationContext: Context, banners: List<Banner>, listener: HomeAdapterListener) {

            val activity = (applicationContext as? HomeActivity)

            if (activity != null) {

                bannersCarousel.registerLifecycle(activity.lifecycle)
                // Height is width / 1.778, about a 16:9 frame. For example, 1080 px wide gives 607
                // px.
                bannersCarousel.layoutParams.height = (activity.resources.displayMetrics.widthPixels / 1.778).roundToInt()

                val imageList = mutableListOf<CarouselItem>()

                // One CarouselItem is built per banner, in the same order, so a carousel position
                // indexes straight into banners in the click handler.
                for (banner in banners) {
                    val data = mapOf(Pair("url", banner.url))
                    imageList.add(CarouselItem(imageUrl = banner.imageUrl, data))
                }

                bannersCarousel.setCarouselListener(object : CarouselListener {
                    override fun onClick(position: Int, carouselItem: CarouselItem) {
                        listener.onBannerClick(banners[position])
                    }
                })

                // With zero or one banner, autoplay, looping, arrows and indicator are all turned
                // off.
                var hasSeveralBanners = imageList.size > 1

                bannersCarousel.setAutoPlay(hasSeveralBanners)
                bannersCarousel.setInfiniteCarousel(hasSeveralBanners)
                bannersCarousel.setShowNavigationButtons(hasSeveralBanners)
                bannersCarousel.setShowIndicator(hasSeveralBanners)
                bannersCarousel.setData(imageList)

            }
        }
    }

    /**
     * onItemClick, onShareItem and onBannerClick are called from this adapter. onSpoilerItemClick
     * is passed on to SpoilerAdapter with the rest of the listener.
     */
    interface HomeAdapterListener {
        fun onItemClick(item: IHomeItems)
        fun onShareItem(feed: Feed)
        fun onSpoilerItemClick(isCard: Boolean, position: Int)
        fun onBannerClick(banner: Banner)
    }

    companion object {

        /**
         * These codes must match the type values of the IHomeItems entries. None of them is 0, so
         * a null entry cannot collide with a real row.
         */
        const val TYPE_HEADER = 101
        const val TYPE_TITLE = 102
        const val TYPE_SPOILER = 103
        const val TYPE_FEED = 104
        const val TYPE_ADMOB = 105
        const val TYPE_BANNERS = 106

    }

}
