package com.zalrino.doc2mp3

import com.zalrino.doc2mp3.TextExtractor.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules opening a document rests on: kindOf, TextPrep's cleaning, language guess and chunks, VisualOrder. */
@RunWith(RobolectricTestRunner::class)
class TextRulesTest {
    @Test fun kindOfGoesByNameThenMime() {
        assertEquals(Kind.PDF, TextExtractor.kindOf("Book.PDF", null))
        assertEquals(Kind.PDF, TextExtractor.kindOf("document", "application/pdf"))
        assertEquals(Kind.DOCX, TextExtractor.kindOf("a.docx", "text/plain"))
        assertEquals(Kind.TXT, TextExtractor.kindOf("notes.md", null))
        assertEquals(Kind.TXT, TextExtractor.kindOf("shared", "text/markdown"))
        assertNull(TextExtractor.kindOf("old.doc", "application/msword"))
        assertNull(TextExtractor.kindOf("pdf", null))
    }

    @Test fun cleanMendsBreaksAndDropsDebris() {
        val raw = "\uFEFFالحكو-\r\nمة تعـــمل\n- 12 -\n\n\n\nزيارة https://example.com/a?b=1 هنا\u200F.\nسطر ثانٍ\nمكسور هنا\n١٢\nاسم ﷲ"
        assertEquals("الحكومة تعمل\nزيارة هنا.\nسطر ثانٍ مكسور هنا اسم الله", TextPrep.clean(raw))
        assertEquals("قال: \"نعم\"\nثم مشى", TextPrep.clean("قال: \"نعم\"\nثم مشى"))
    }

    @Test fun looksArabicCountsLettersWithTiesArabic() {
        assertTrue(TextPrep.looksArabic("هذا نص فيه Word واحدة"))
        assertFalse(TextPrep.looksArabic("An English line with one كلمة"))
        assertTrue(TextPrep.looksArabic("123 ..."))
    }

    @Test fun chunkJoinsSentencesUpToMaxAndCutsLongOnes() {
        assertEquals(listOf("جملة أولى. جملة ثانية؟", "Third one here!"),
            TextPrep.chunk("جملة أولى. جملة ثانية؟ Third one here!", 24))
        // A long sentence is cut at the last comma or space past half of max, else hard at max.
        assertEquals(listOf("aaaa bbbb,", "cccc", "dddd eeee", "ffff.", "xxxxxxxxxx", "xxxxx ..."),
            TextPrep.chunk("aaaa bbbb, cccc dddd eeee ffff. " + "x".repeat(15) + " ... ", 10))
        assertEquals(emptyList<String>(), TextPrep.chunk("... — !!", 10))
    }

    @Test fun visualOrderGivesLogicalOrder() {
        // Glyphs as a PDF holds them, left to right; Arabic in presentation forms.
        fun units(s: String) = s.map { it.toString() }
        assertEquals("Hello world", VisualOrder.toLogical(units("Hello world")))
        // "السلام (عليكم)" shaped and shown right to left: its brackets appear mirrored.
        assertEquals("السلام (عليكم)", VisualOrder.toLogical(units("(ﻢﻜﻴﻠﻋ) ﻡﻼﺴﻟﺍ")))
        // Latin and numbers inside Arabic keep their own order; a lam-alef ligature opens into two letters.
        assertEquals("الفصل 12 من Doc الجديد", VisualOrder.toLogical(units("ديدجلا Doc نم 12 لصفلا")))
        assertEquals("لا شيء", VisualOrder.toLogical(units("ءﻲﺷ ﻻ")))
        // The Allah ligature after an alef, as many PDFs store "الله".
        assertEquals("الله", VisualOrder.toLogical(listOf("ﷲ", "ﺍ")))
        assertEquals("", VisualOrder.toLogical(emptyList()))
    }
}
