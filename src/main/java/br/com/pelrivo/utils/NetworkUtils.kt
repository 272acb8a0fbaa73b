package br.com.pelrivo.utils

import android.content.Context
import android.net.ConnectivityManager

class NetworkUtils {
    companion object {

        /**
         * True when the active network is connected; no active network counts as offline.
         */
        fun isConnected(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            return connectivityManager?.activeNetworkInfo?.isConnected == true
        }
    }
}
