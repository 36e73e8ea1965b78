/*
 * Reads three tab-separated tables, packs each painting row into a 16-character record and draws
 * one PNG per painting, then writes one arrays.xml per language. Painting n is linked by position:
 * title slot n, and image number 23 + n in both its record and its picture name. The names, titles
 * and info lines are AES-encrypted per entry and rotated into each language's stored order; the
 * encryption is deterministic, so both languages hold the same ciphertexts in different positions.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Build helper, not app code: encodes the painting data of tools/data into the string arrays that
 * Painting and QuizView read (res/values and res/values-ru arrays.xml), and draws the pictures that
 * the stand-in picture host serves (stubs/server/pictures). Run from the project root:
 * java tools/EncodeData.java
 */
public class EncodeData {
    static final byte[] IV = "Prilevex painters quiz".getBytes(StandardCharsets.UTF_8);

    public static void main(String[] args) throws Exception {
        List<String[]> painters = rows("tools/data/painters.tsv");
        List<String[]> paintings = rows("tools/data/paintings.tsv");
        List<String[]> info = rows("tools/data/info.tsv");

        List<String> names = new ArrayList<>();
        for (String[] p : painters) {
            String name = p[0];
            String spelled = p.length > 1 ? p[1] : name.substring(name.lastIndexOf(' ') + 1);
            // Two header chars: where the spelled letters start (+62) and how many there are (+64).
            int start = 2 + name.indexOf(spelled);
            names.add(name.equals("-") ? null : "" + (char) (start + 62) + (char) (spelled.length() + 64) + name);
        }
        // Titles start at slot 1, so slot 0 stays null and, like every unset slot, becomes an
        // empty item; slot 354 is replaced by the key entry, and more than 354 paintings overflow
        // the list with IndexOutOfBoundsException.
        List<String> titles = sized(355);
        List<String> infoLines = sized(72);
        List<String> records = new ArrayList<>();
        for (String[] i : info) infoLines.set(Integer.parseInt(i[0]), i[1]);
        for (int n = 1; n <= paintings.size(); n++) {
            String[] f = paintings.get(n - 1);
            titles.set(n, f[10]);
            records.add(record(f, n, 23 + n));
            picture(n, 23 + n);
        }
        for (String lang : new String[] {"en", "ru"}) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- Made by tools/EncodeData.java -->\n<resources>\n");
            array(xml, "shfu", records);
            // The names list is only as long as the painters table, so its key entry at 168 exists
            // only when there are at least 169 painters.
            array(xml, "dufj", order(encrypt(names, 168, "dufj"), lang, 3));
            array(xml, "kedh", order(encrypt(titles, 354, "kedh"), lang, 0));
            array(xml, "sfal", order(encrypt(infoLines, 71, "sfal"), lang, 5));
            File out = new File(lang.equals("en") ? "src/main/res/values/arrays.xml" : "src/main/res/values-" + lang + "/arrays.xml");
            out.getParentFile().mkdirs();
            Files.writeString(out.toPath(), xml.append("</resources>\n"));
        }
    }

    static List<String[]> rows(String file) throws Exception {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(file)))
            if (!line.startsWith("#") && !line.isBlank()) rows.add(line.split("\t"));
        return rows;
    }

    static List<String> sized(int size) {
        return new ArrayList<>(Collections.nCopies(size, (String) null));
    }

    /** Painting's bit format: fields least significant bit first, after six unread bits. */
    static String record(String[] f, int title, int image) {
        StringBuilder bits = new StringBuilder("000000");
        // The year is stored as an offset in 10 bits, and bits keeps only the low bits, so values
        // wrap silently: 1500 is stored as 203, while 2400 gives 1103 and keeps 79, the same as
        // 1376.
        int year = Integer.parseInt(f[1]) - 1297;
        bits(bits, Integer.parseInt(f[4]), 1);
        bits(bits, year, 10);
        bits(bits, Integer.parseInt(f[5]), 1);
        bits(bits, Integer.parseInt(f[2]), 5);
        bits(bits, Integer.parseInt(f[0]), 8);
        bits(bits, title, 10);
        bits(bits, image, 10);
        bits(bits, Integer.parseInt(f[7]), 4);
        bits(bits, Integer.parseInt(f[3]), 5);
        bits(bits, Integer.parseInt(f[6]), 1);
        bits(bits, Integer.parseInt(f[8]), 8);
        bits(bits, Integer.parseInt(f[9]), 27);
        StringBuilder chars = new StringBuilder();
        // The six zero bits and the field widths add up to 96, so the record is exactly 16 chars;
        // each group is read with its first bit as the most significant, so the first char is
        // always '0'.
        for (int i = 0; i < bits.length(); i += 6) {
            int v = Integer.parseInt(bits.substring(i, i + 6), 2);
            chars.append(v < 10 ? (char) ('0' + v) : v < 36 ? (char) ('a' + v - 10) : v < 62 ? (char) ('A' + v - 36) : v == 62 ? '/' : '+');
        }
        return chars.toString();
    }

    static void bits(StringBuilder bits, int value, int count) {
        for (int i = 0; i < count; i++) bits.append((value >> i) & 1);
    }

    /** AES/CBC entries; entry i uses the key rotated by i % 16, the key entry holds the key. */
    static List<String> encrypt(List<String> plain, int keyIndex, String seed) throws Exception {
        byte[] key = new byte[16];
        System.arraycopy(MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8)), 0, key, 0, 16);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < plain.size(); i++) {
            String text = plain.get(i);
            if (i == keyIndex) {
                out.add("KeyOfThePaintersQuiz" + Base64.getEncoder().encodeToString(key));
            } else if (text == null) {
                out.add("");
            } else {
                byte[] rotated = new byte[16];
                // Rotates left by i % 16: for i = 1, rotated[0] is key[1] and rotated[15] is
                // key[0]; entries 16 apart use the same key.
                for (int j = 0; j < 16; j++) rotated[j] = key[(j + i % 16) % 16];
                Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(rotated, "AES"), new IvParameterSpec(IV, 0, 16));
                out.add(Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8))));
            }
        }
        return out;
    }

    /** The stored order that QuizView.shuffleStrings turns back into the list for lang. */
    static List<String> order(List<String> list, String lang, int shift) {
        List<String> stored = new ArrayList<>(list);
        // For "en" the rotation is |'n' - 'e'| * 5 + shift = 45 + shift places to the left, and
        // for "ru" it is 15 + shift; neither code ends in a letter before its first, so neither
        // list is reversed.
        Collections.rotate(stored, -(Math.abs(lang.charAt(1) - lang.charAt(0)) * 5 + shift));
        if (lang.charAt(lang.length() - 1) < lang.charAt(0)) Collections.reverse(stored);
        return stored;
    }

    static void array(StringBuilder xml, String name, List<String> items) {
        xml.append("    <string-array name=\"").append(name).append("\">\n");
        for (String item : items) xml.append("        <item>").append(item).append("</item>\n");
        xml.append("    </string-array>\n");
    }

    /** One solid shape in its own colour, under the name that BitmapLoader asks the first host for. */
    static void picture(int n, int image) throws Exception {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF5F5F5));
        g.fillRect(0, 0, 160, 120);
        // Hue n / 33 wraps after whole turns, so paintings n and n + 33 share a colour; n % 3
        // picks oval, rectangle or triangle.
        g.setColor(Color.getHSBColor(n / 33f, 0.7f, 0.8f));
        switch (n % 3) {
            case 0 -> g.fillOval(30, 10, 100, 100);
            case 1 -> g.fillRect(30, 20, 100, 80);
            default -> g.fillPolygon(new int[] {80, 135, 25}, new int[] {10, 110, 110}, 3);
        }
        // d is 2n, so the file name is radix9(8n): painting 1 gets "0008" and painting 2 gets 16 =
        // 1·9 + 7, "0017".
        int d = (image - 23) << 1;
        File out = new File("stubs/server/pictures/" + radix9(d << 2) + ".png");
        out.getParentFile().mkdirs();
        ImageIO.write(img, "png", out);
    }

    static String radix9(int value) {
        StringBuilder code = new StringBuilder(value == 0 ? "0" : "");
        // Digits build from the right and are padded to at least four; values of 9^4 = 6561 or
        // more, from painting 821 on, give longer names.
        for (int w = value; w > 0; w /= 9) code.insert(0, w % 9);
        while (code.length() < 4) code.insert(0, '0');
        return code.toString();
    }
}
