/*
 * Suspends until the deferred status code completes, then returns that integer.
 */
package com.zalrino.doc2mp3

import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitCode(d: CompletableDeferred<Int>): Int = d.await()
