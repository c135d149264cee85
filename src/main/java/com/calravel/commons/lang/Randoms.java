package com.calravel.commons.lang;

import java.util.Random;

/**
 * Random sequences drawn from a fixed alphabet.
 */
public final class Randoms {

    private Randoms() {
    }

    /** An endless source of values; each call gives a new one. */
    public interface RndSeq<T> {
        T next();
    }

    /** Strings of {@code length} characters, each picked at random from {@code alphabet}. */
    public static RndSeq<String> onAlphabet(String alphabet, int length) {
        // Every string from this sequence draws from this one Random.
        Random random = new Random();
        return () -> {
            char[] chars = new char[length];
            // The lock keeps each string's draws together when the sequence is used from several
            // threads. If length is above zero, an empty alphabet makes nextInt(0) throw.
            synchronized (random) {
                for (int i = 0; i < length; i++) {
                    chars[i] = alphabet.charAt(random.nextInt(alphabet.length()));
                }
            }
            return new String(chars);
        };
    }
}
