package ru.prilevex.painters_quiz

import quiz.ui.res

/** Painting metadata resource. */
class Painting(val hud: Int,//художник
               val year: Int,//год
               val title: Int,//название
               val link: Int,//ссылка
               val fail: Int,//файл
               val music: Int,//музыка
               val genre: Int,//жанр
               val pom: Boolean,
               val somn: Boolean,
               val okol: Boolean) {

    override fun equals(other: Any?): Boolean {//true если полей поровну
        if (this === other) return true
        if (other !is Painting) return false//это по классу

        if (hud != other.hud) return false//художник
        if (year != other.year) return false//год
        if (title != other.title)
            return false//название
        if (link != other.link) return false//ссылка
        if (fail != other.fail) return false//файл
        if (music != other.music) return false//музыка
        if (genre != other.genre) return false//жанр
        if (pom != other.pom) return false
        if (somn != other.somn) return false
        return okol == other.okol
    }

    /**
     * Mixes in every field that equals compares, so equal paintings always hash alike. Each flag
     * counts as 1 or 0.
     */
    override fun hashCode(): Int {
        var result = hud
        result = 31 * result + year
        result = 31 * result + title
        result = 31 * result + link
        result = 31 * result + fail
        result = 31 * result + music
        result = 31 * result + genre
        result = 31 * result + if (pom)
            1 else 0
        result = 31 * result + if (somn)
            1 else 0
        result = 31 * result + if (okol)
            1 else 0
        return result
    }

    override fun toString() =//поля строкой через запятую
        "Kartina(hud=" + hud + ", god=" + year + ", nazv=" + title + ", link=" + link +
                ", fail=" + fail + ", mus=" + music + ", gen=" + genre + ", pom=" + pom +
                ", somn=" + somn + ", okol=" + okol + ")"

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
        fun readFlag(m: CharIterator) = m.next() == '1'//след бит

        /** Number from bits iterator, least significant bit first. */
        fun readBits(m: CharIterator, limit: Int = Int.MAX_VALUE): Int {
            var result = 0
            var i = 0
            // Stops at the limit or when the bits run out, and missing high bits stay 0. Example:
            // bits "101" give 1 + 4 = 5.
            while (m.hasNext() && i < limit) {
                result = setBit(m, result, i)
                i++
            }
            return result
        }

        /** Set bit to result from string. */
        fun setBit(m: CharIterator, result: Int, i: Int) =
            if (readFlag(m))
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
            val pom = readFlag(m)
            // Fields are read in this fixed order and width. Changing any width shifts every field
            // read after it.
            val klang = readBits(m, 10)
            val somn = readFlag(m)//somn
            // Puts the 10 bits read above in front of 5 more low bits. Example: klang 1 and next
            // bits 2 give 32 + 2 = 34. gid later appends 5 more bits the same way.
            val dannog = (klang shl 5) or readBits(m, 5)
            val nazv = readBits(m, 8)
            val link = readBits(m, 10)
            val file = readBits(m, 10)//fail
            val giperlink = readBits(m, 4)
            val gid = (dannog shl 5) or readBits(m, 5)
            val okol = readFlag(m)
            val mus = readBits(m, 8)//music
            // Takes all remaining bits, so this read must stay last.
            val gen = readBits(m)
            return Painting(nazv, gid, link, gen, file, mus, giperlink, okol, somn, pom)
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
