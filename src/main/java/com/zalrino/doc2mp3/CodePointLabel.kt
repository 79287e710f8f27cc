/*
 * Labels a regex match by its first code point, as U+ and at least four uppercase hex digits.
 */
package com.zalrino.doc2mp3

internal object CodePointLabel : Function1<MatchResult, String>  {
    override fun invoke(m: MatchResult): String  = "U+%04X".format(m.value.codePointAt(0))
}
