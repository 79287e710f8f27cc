/*
 * Function object that yields the activity's view-model store, read from the activity on each
 * invocation.
 */
package com.zalrino.doc2mp3

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class MainActivityViewModelStore(private val activity: ComponentActivity) :
    () -> ViewModelStore {

    override fun invoke(): ViewModelStore = activity.viewModelStore
}
