/*
 * Rewrites digits in text as English words in two passes. First, dash-joined digit groups are
 * spelled digit by digit with phoneDigitsToWords. Then each remaining digit run is parsed as a
 * long and named through numberToWords, which recurses on its remainders and hands numbers of ten
 * million or more to largeNumberToWords. toIntOrDefault, spellWords and engineName stand apart
 * from that path.
 */
package com.lanvifen.utils;

import com.lanvifen.engine.RecordEngineFactory;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 将文本中阿拉伯数字转换为英文
 * <p>
 * 带"-"或"+"的号码逐位转换，如00206-2270909转：
 * "zero zero two zero six two two seven zero nine zero nine"
 * <p>
 * 小于10000000的数字依英文单位来转，更大的数字逐位转换
 */

public class WordConverter {
    private static final String[] ONES = {
            "zero", "one", "two", "three", "four",
            "five", "six", "seven", "eight", "nine"
    };

    private static final String[] TEENS = {
            "ten", "eleven", "twelve", "thirteen", "fourteen",
            "fifteen", "sixteen", "seventeen", "eighteen", "nineteen"
    };

    private static final String[] TENS = {
            "twenty", "thirty", "forty", "fifty", "sixty",
            "seventy", "eighty", "ninety"
    };

    private static final String[] LARGE_UNITS = {
            "thousand", "million"
    };

    private static Pattern NUMBER_PATTERN = Pattern.compile("\\d+");
    /**
     * Needs at least one "-digits" group. "+123" alone is left for the second pass, while
     * "+86-10-1234" is spelled whole.
     */
    private static Pattern DECIMAL_RANGE_PATTERN = Pattern.compile("(\\+)?[0-9]+(-[0-9]+)+");
    private static Random random = new Random();

    public static String replaceNumbersWithWords(String input) {

        Matcher decimalRangeMather = DECIMAL_RANGE_PATTERN.matcher(input);
        StringBuffer rangeBuffer = new StringBuffer();
        // "call 010-123 now" becomes "call zero one zero one two three now" before the second pass
        // sees it.
        while (decimalRangeMather.find()) {
            String target = decimalRangeMather.group(0);
            if (target.indexOf('-') >= 0 || target.indexOf('+') >= 0) {
                String word = phoneDigitsToWords(target);
                // Only this match is swapped. The matcher keeps scanning the original
                // string.
                decimalRangeMather.appendReplacement(rangeBuffer, Matcher.quoteReplacement(word));
            }
        }
        decimalRangeMather.appendTail(rangeBuffer);
        input = rangeBuffer.toString();

        Matcher matcher = NUMBER_PATTERN.matcher(input);
        StringBuffer numberBuffer = new StringBuffer();
        while (matcher.find()) {
            String numberString = matcher.group(0);
            long number;
            try {
                // A run too long for a long stops the loop, so appendTail copies it and every
                // later run through unchanged.
                number = Long.parseLong(numberString);
            } catch (NumberFormatException e) {
                break;
            }
            String word = numberToWords(number);
            matcher.appendReplacement(numberBuffer, Matcher.quoteReplacement(word));
        }
        matcher.appendTail(numberBuffer);
        return numberBuffer.toString();
    }

    private static String phoneDigitsToWords(String phoneNumber) {
        StringBuilder words = new StringBuilder();
        int len = phoneNumber.length();
        for (int i = 0; i < len; i++) {
            char c = phoneNumber.charAt(i);
            if (c == '-' || c == '+') continue;
            words.append(ONES[c - '0'] + " ");
        }
        return words.toString().trim();
    }

    private static String numberToWords(long number) {
        if (number < 10) return ONES[(int) number];
        if (number < 20) return TEENS[(int) number - 10];
        if (number < 100) {
            int rest = (int) number % 10;
            // TENS is indexed with an offset of 2 because it starts at twenty. 45 gives "forty
            // five" and 40 gives "forty".
            return rest > 0 ? TENS[(int) (number / 10) - 2] + " " + numberToWords(rest) : TENS[(int) (number / 10) - 2];
        }
        if (number < 1000) {
            int rest = (int) number % 100;
            // 305 gives "three hundred and five"; 300 gives "three hundred".
            return rest > 0 ? ONES[(int) (number / 100)] + " hundred" + " and " + numberToWords(rest) :
                    ONES[(int) (number / 100)] + " hundred";
        }
        if (number < 1000000) {
            int rest0 = (int) number;
            int rest = rest0 / 1000;
            int rest1 = rest0 % 1000;
            String numberStr = numberToWords(rest) + " " + LARGE_UNITS[0];
            // A remainder above 100 follows directly; otherwise "and" joins it. 2345 gives "two
            // thousand three hundred and forty five", 1050 gives "one thousand and fifty", and
            // 1100 gives "one thousand and one hundred".
            if (rest1 > 0) {
                if (rest1 > 100)
                    numberStr += " " + numberToWords(rest1);
                else numberStr += " and " + numberToWords(rest1);
            }
            return numberStr;
        }
        if (number < 10000000) {
            int rest0 = (int) number;
            int rest = rest0 / 1000000;
            int rest1 = rest0 % 1000000;
            String numberStr = numberToWords(rest) + " " + LARGE_UNITS[1];
            // 1234567 gives "one million two hundred and thirty four thousand five hundred and
            // sixty seven".
            if (rest1 > 0) numberStr += " " + numberToWords(rest1);
            return numberStr;
        }

        return largeNumberToWords(number);
    }

    private static String largeNumberToWords(long number) {
        StringBuilder numberStr = new StringBuilder();

        boolean isFirst = true;
        // Each round peels the lowest digit and prepends it, then the leading digit left over is
        // prepended. 12345678 gives "one two three four five six seven eight". The isFirst branch
        // covers a single-digit input.
        while (number >= 10) {
            int lastDigit = (int) (number % 10);
            number /= 10L;
            if (isFirst) {
                numberStr.append(ONES[lastDigit]);
            } else {
                numberStr.insert(0, ONES[lastDigit] + " ");
            }
            isFirst = false;
        }

        if (isFirst) {
            numberStr.append(ONES[(int) number]);
        } else {
            numberStr.insert(0, ONES[(int) number] + " ");
        }
        return numberStr.toString();
    }

    public static int toIntOrDefault(Object o, int d) {
        if (o == null || "".equals(o.toString().trim())) return d;
        String s = o.toString().trim();
        try {
            // Parsing as double accepts text like "3.9", which truncates toward zero to 3, and
            // "-2.5" gives -2. Values beyond int range saturate at Integer.MAX_VALUE or MIN_VALUE.
            // Null or blank text returns d, and so does unparsable text after a printed stack
            // trace.
            return (int) Double.parseDouble(s);
        } catch (Exception e) {
            e.printStackTrace();
            return d;
        }
    }

    public static String spellWords(String words) {
        // Splitting on single spaces keeps empty tokens between doubled spaces, so runs of spaces
        // inside the text survive the rejoin.
        String[] wordsStr = words.split(" ");
        StringBuilder strBuilder = new StringBuilder();
        for (String eachWord : wordsStr) {
            strBuilder.append(spellWordWithDashes(eachWord)).append(" ");
        }
        return strBuilder.toString().trim();
    }

    private static String spellWordWithDashes(String word) {
        int len = word.length();
        String spell = "";
        for (int i = 0; i < len; i++) {
            char c = word.charAt(i);
            // Both branches copy the character, except a '-' at an odd position, which becomes a
            // space. "A-B-C" gives "A B C", while "ab-c" keeps its dash at index 2.
            if (shouldSpellDash(c, i)) {
                if (c == '-') spell += " ";
                else spell += c;
            } else spell += c;

        }
        return spell;
    }

    private static boolean shouldSpellDash(char c, int index) {
        boolean shouldSpell = index % 2 == 0;
        if (shouldSpell && isUpperLetter(c)) return true;
        else return !shouldSpell && c == '-';
    }

    /**
     * 判断是否为大写英文字母
     */
    private static boolean isUpperLetter(char c) {
        return c >= 'A' && c <= 'Z';
    }


    public static String engineName(RecordEngineFactory.RecordEngineType engineType) {
        String name;
        // A null engineType makes the switch throw NullPointerException.
        switch (engineType) {
            case kSkegn:
                name = "skegn";
                break;
            case kSingSound:
                name = "singsound";
                break;
            case kChivox:
                name = "chivox";
                break;
            // Any other engine type maps to "altemex".
            default:
                name = "altemex";
                break;
        }

        return name;
    }
}
