/*
 * Supplies MainActivityViewModel instances to the lifecycle ViewModelProvider, each built around
 * the CDCServiceClient given to this factory, and rejects any other requested class.
 */
package com.norletor.commondynamiccontentservice.viewModels.factories

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.norletor.commondynamiccontentservice.viewModels.MainActivityViewModel
import com.norletor.commondynamiccontentshared.CDCServiceClient

class MainActivityViewModelFactory(private val cdcServiceClient: CDCServiceClient) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(MainActivityViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return MainActivityViewModel(cdcServiceClient) as T
        }
        // Reached when the requested class is neither MainActivityViewModel nor one of its
        // supertypes.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
