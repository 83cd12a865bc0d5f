/*
 * Card-number helpers: computing a Luhn check digit, cutting the account number out of track 2
 * data, and masking the middle digits of a card number for display.
 */
package com.lornelix.commons.util;

public final class CardUtil {

    private CardUtil() {
        
    }

    // Computes the Luhn check digit for the given card number digits.
    public static String genCardNoLuhnBit(String cardNo) {
        int luhnBit = 0;
        int len = cardNo == null ? 0 : cardNo.length();

        // Fewer than two characters, including null, gives null; the characters are not checked to
        // be digits.
        if (len < 2) {
            return null;
        }

        // The digit just left of the check digit is doubled, then every second digit leftwards,
        // which for even length means the odd indexes. For 7992739871 the even-index digits sum to
        // 39 and the doubled odd-index ones to 28, a total of 67, so the check digit is 3.
        if (len % 2 == 0) {
            int sum = 0;
            
            for (int i = 0; i < len / 2; i++) {
                sum += toIntValue(cardNo.charAt(i * 2));
                int tmpSum = toIntValue(cardNo.charAt(i * 2 + 1)) * 2;
                // Adds the digits of the doubled value; for example, 8 doubled is 16, which gives
                // 7.
                sum += tmpSum / 10 + tmpSum % 10;
            }

            // The outer % 10 maps a sum ending in 0 to 0 rather than 10.
            luhnBit = (10 - sum % 10) % 10;
        } else {
            // With odd length the even indexes are doubled; the loop covers whole pairs, and the
            // last character, also at an even index, is handled after it. For 123 the sum is 2+2+6
            // = 10, which gives 0.
            int sum = 0;
            int i = 0;

            for (; i < len / 2; i++) {
                int tmp = toIntValue(cardNo.charAt(i * 2)) * 2;
                sum += tmp / 10 + tmp % 10;
                sum += toIntValue(cardNo.charAt(i * 2 +1));
            }
            
            int tmp = toIntValue(cardNo.charAt(i * 2)) * 2;
            sum += tmp / 10 + tmp % 10;
            luhnBit = (10 - sum % 10) % 10;
        }

        return Integer.toString(luhnBit);
    }

    private static int toIntValue(char ch) {
        return ch - '0';
    }

    public static String getPanFromTrack2(String track) {
        String cardNo = "";

        if (track != null && track.length() > 0) {
            char[] format = {'D', '='};
            // D or = is taken as the field separator, case-insensitively; the substring is then
            // cut from the original string.
            int index = track.toUpperCase().replace(format[0], format[1]).indexOf(format[1]);

            // Up to 19 characters before the separator are returned whole; a longer prefix keeps
            // only the 19 characters just before the separator, and with no separator the first 19
            // characters are kept.
            if (index >= 0 && index <= 19) {
                cardNo = track.substring(0, index);
            } else if (index > 19) {
                cardNo = track.substring(index - 19, index);
            } else if ((index < 0) && (track.length() <= 19)) {
                cardNo = track;
            } else if ((index < 0) && (track.length() > 19)) {
                cardNo = track.substring(0, 19);
            }
        }

        return cardNo;
    }
    
    public static String getCardNoFromTrack2(String track){
        return getPanFromTrack2(track);
    }

    public static String shieldingCardNo(String cardNo) {
        // The defaults keep the first 6 and last 4 characters, so a 16-digit number gets 6
        // asterisks.
        return shieldingCardNo(cardNo, 6, 4);
    }

    public static String shieldingCardNo(String cardNo, int top, int rear) {
        // A number no longer than top plus rear, or null, is returned unchanged.
        if (cardNo != null && cardNo.length() > top + rear) {
            int tmp = cardNo.length() - (top + rear);
            StringBuffer buffer = new StringBuffer();

            buffer.append(cardNo.substring(0, top));

            for (int i = 0; i < tmp; i++) {
                buffer.append("*");
            }

            buffer.append(cardNo.substring(cardNo.length() - rear, cardNo.length()));

            cardNo = buffer.toString();
        }

        return cardNo;
    }

}
