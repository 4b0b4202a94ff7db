/*
 * Spells a long in Chinese numerals, such as 105 as 一百零五. buildParts walks the digits from the
 * lowest place up, adding a place word from positionUnits and a digit word for each, then reverses
 * the list. toChinese joins the resulting pieces.
 */
package com.lanvifen.race.utils;

import java.util.ArrayList;
import java.util.Collections;

public class ChineseNumberConverter {
    /**
     * Place words for up to 13 digits; positions 4, 8 and 12 (万, 亿, 万) each start a new group of
     * four.
     */
    static String[] positionUnits = new String[]{"个", "十", "百", "千", "万", "十", "百", "千", "亿", "十", "百", "千", "万"};
    static String[] digitChars = new String[]{"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
    static int groupSize = 4;

    public static String toChinese(long number, boolean isPrepend) {
        String[] parts = buildParts(number, isPrepend);
        StringBuffer chinese = new StringBuffer(32);
        for (String part : parts) {
            chinese.append(part);
        }
        return chinese.toString();
    }

    private static String[] buildParts(long number, boolean isPrepend) {
        if (number < 10) {
            return new String[]{digitChars[(int) number]};
        } else {
            char[] digits = String.valueOf(number).toCharArray();
            // More digits than place words yields an empty array, so toChinese returns an empty
            // string.
            if (digits.length > positionUnits.length) {
                return new String[]{};
            }
            ArrayList<String> chinese = new ArrayList<String>(digits.length * 2);
            boolean zeroAtLastGroup = false;
            for (int i = digits.length - 1; i >= 0; i--) {
                String digitWord = digitChars[digits[i] - '0'];
                String positionWord = positionUnits[digits.length - i - 1];
                boolean isZero = digits[i] == '0';
                // A zero whose next higher digit is also zero adds nothing, so a run of zeros
                // collapses to one 零.
                boolean isZeroAtHigher = i + 1 < digits.length && digits[i + 1] == '0';
                boolean groupChanged = digits.length - i - 1 >= groupSize && (digits.length - i - 1) % groupSize == 0;
                // If the last group boundary got its unit for a zero digit with no digit word
                // after it, that unit is dropped and a single 零 is kept: for 100000000 the 万 is
                // removed, leaving 一亿.
                if (groupChanged && zeroAtLastGroup) {
                    int index = chinese.size();
                    chinese.remove(index - 1);
                    if (!digitChars[0].equals(chinese.get(index - 2))) {
                        chinese.add(digitChars[0]);
                    }
                }
                if (!isZero || groupChanged) {
                    chinese.add((positionWord));
                    zeroAtLastGroup = groupChanged;
                }
                if (isZero && (isZeroAtHigher || groupChanged)) {
                    continue;
                } else {
                    chinese.add(digitWord);
                    zeroAtLastGroup = false;
                }
            }
            Collections.reverse(chinese);
            int index = chinese.size() - 1;
            String lastword = chinese.get(index);
            // A trailing 零 or ones word 个 is removed, so 10 gives 一十 and 105 gives 一百零五.
            if (digitChars[0].equals(lastword) || positionUnits[0].equals(lastword)) {
                chinese.remove(index);
            }
            // With isPrepend a leading 一十 becomes 十, so 12 reads 十二 and 10 reads 十.
            if (isPrepend) {
                String firstword = chinese.get(0);
                String secondword = chinese.get(1);
                if (firstword.equals(digitChars[1]) && secondword.startsWith(positionUnits[1])) {
                    chinese.remove(0);
                }
            }
            return (String[]) chinese.toArray(new String[0]);
        }
    }


}
