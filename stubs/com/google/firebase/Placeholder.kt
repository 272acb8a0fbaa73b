package com.google.firebase.database
/** placeholder */
internal object Placeholder
