/*
 * Yields the host activity's ViewModelStore when invoked, so ViewModels resolved through it share
 * that scope.
 */
package com.zenretor.domancards.ui.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProducer(private val fragment: Fragment) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
