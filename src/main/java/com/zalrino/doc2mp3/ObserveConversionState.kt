package com.zalrino.doc2mp3

import kotlinx.coroutines.flow.combine

/** Renders the conversion state whenever it or the shown document, analysis or history item changes. */
internal suspend fun MainActivity.observeConversionState() {
    // Only the state is passed on; the other flows just trigger a re-render.
    combine(ConversionState.state, vm.doc, vm.analysis, vm.viewing) { s, _, _, _ -> s }
        .collect { render(it) }
}
