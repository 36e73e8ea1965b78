package ru.prilevex.painters_quiz

import quiz.ui.res

/** Painting metadata resource. */
class Painting(val painter: Int,//художник
               val year: Int,//год
               val title: Int,//название
               val link: Int,//ссылка
               val file: Int,//файл
               val info: Int,//пояснение
               val genre: Int,//жанр
               val doubleAnswer: Boolean,
               val hasNote: Boolean,
               val approxDate: Boolean) {

    override fun equals(other: Any?): Boolean {//true если полей поровну
        if (this === other) return true
        if (other !is Painting) return false//это по классу

        if (painter != other.painter) return false//художник
        if (year != other.year) return false//год
        if (title != other.title)
            return false//название
        if (link != other.link) return false//ссылка
        if (file != other.file) return false//файл
        if (info != other.info) return false//пояснение
        if (genre != other.genre) return false//жанр
        if (doubleAnswer != other.doubleAnswer) return false
        if (hasNote != other.hasNote) return false
        return approxDate == other.approxDate
    }

    /**
     * Mixes in every field that equals compares, so equal paintings always hash alike. Each flag
     * counts as 1 or 0.
     */
    override fun hashCode(): Int {
        var result = painter
        result = 31 * result + year
        result = 31 * result + title
        result = 31 * result + link
        result = 31 * result + file
        result = 31 * result + info
        result = 31 * result + genre
        result = 31 * result + if (doubleAnswer)
            1 else 0
        result = 31 * result + if (hasNote)
            1 else 0
        result = 31 * result + if (approxDate)
            1 else 0
        return result
    }

    override fun toString() =//поля строкой через запятую
        "Kartina(hud=" + painter + ", god=" + year + ", nazv=" + title + ", link=" + link +
                ", fail=" + file + ", mus=" + info + ", gen=" + genre + ", pom=" + doubleAnswer +
                ", somn=" + hasNote + ", okol=" + approxDate + ")"

    companion object {
        /**
         * Decoded once, on first use of the companion. Each entry of the string array becomes one
         * Painting, in array order.
         */
        private val ALL_PAINTINGS = buildList {
            for (b64 in res.getStringArray(R.array.shfu))
                add(decode(toBits(b64)))
        }.toTypedArray()

        val all: Array<Painting>//массив всех Картина
            get() = ALL_PAINTINGS

        /** Flag from bit iterator. */
        fun readFlag(bits: CharIterator) = bits.next() == '1'//след бит

        /** Number from bits iterator, least significant bit first. */
        fun readBits(bits: CharIterator, limit: Int = Int.MAX_VALUE): Int {
            var result = 0
            var i = 0
            // Stops at the limit or when the bits run out, and missing high bits stay 0. Example:
            // bits "101" give 1 + 4 = 5.
            while (bits.hasNext() && i < limit) {
                result = setBit(bits, result, i)
                i++
            }
            return result
        }

        /** Set bit to result from string. */
        fun setBit(bits: CharIterator, result: Int, i: Int) =
            if (readFlag(bits))
                result or (1 shl i)
            else
                result and (1 shl i).inv()

        /** Decode bit string. */
        private fun decode(bits: String): Painting {
            val m = bits.iterator()
            // Skips the first six bits, which are the first character of the string.
            for (i in 0..5) {
                m.next()
            }
            val approxDate = readFlag(m)
            // Fields are read in this fixed order and width. Changing any width shifts every field
            // read after it.
            val yearBits = readBits(m, 10)
            val hasNote = readFlag(m)
            // Puts the 10 bits read above in front of 5 more low bits. Example: yearBits 1 and next
            // bits 2 give 32 + 2 = 34. year later appends 5 more bits the same way.
            val yearAndSpan = (yearBits shl 5) or readBits(m, 5)
            val painter = readBits(m, 8)
            val title = readBits(m, 10)
            val file = readBits(m, 10)
            val genre = readBits(m, 4)
            val year = (yearAndSpan shl 5) or readBits(m, 5)
            val doubleAnswer = readFlag(m)
            val info = readBits(m, 8)
            // Takes all remaining bits, so this read must stay last.
            val link = readBits(m)
            return Painting(painter, year, title, link, file, info, genre, doubleAnswer, hasNote, approxDate)
        }
    }
}

/** String to Base64 bits. */
private fun toBits(string: String): String {
    // Each character becomes exactly six binary digits, which the bit positions in decode rely on.
    // Example: 'b' is 98 - 87 = 11, written 001011.
    val buffer = StringBuilder()
    for (charCode in string.toCharArray().map(Char::code)) {
        buffer.append(
            when (charCode) {
                47 -> 62
                43 -> 63
                in 48..57 -> charCode - 48
                in 97..122 -> charCode - 87
                in 65..91 -> charCode - 65 + 36
                else -> -1
            }.toString(2).padStart(6, '0')
        )
    }
    return buffer.toString()
}
