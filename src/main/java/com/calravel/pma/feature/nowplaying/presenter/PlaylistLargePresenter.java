/*
 * Turns a song's metadata into a fixed number of display lines, using the template array
 * configured for each station. applyTemplateMapping looks up the station's templates. getLines
 * turns the song into a name-to-value map and fills every %%name token of each template line
 * through formatWithMapping and replaceToken. adjustToSize then fits the result to the requested
 * line count, either by joining overflow lines into the last one or by padding with empty strings.
 */
package com.calravel.pma.feature.nowplaying.presenter;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.common.base.Joiner;
import com.calravel.pma._refactoring.Dependencies;
import com.calravel.pma.feature.main.interactor.ConfigurationRepo;
import com.calravel.pma.feature.nowplaying.data.SongInfo;
import com.calravel.pma.feature.nowplaying.entity.SongInfoMapper;
import com.calravel.commons.lang.LangUtils;
import com.calravel.rbm.data.Station;

import java.util.stream.Stream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaylistLargePresenter {

    /**
     * Group 1 captures the variable name, made of letters, digits and underscores, so "%%artist -
     * %%title" yields the names artist and title.
     */
    private static final Pattern REGEX_TEMPLATE_VARIABLE = Pattern.compile("%%(\\w+)");

    private final ConfigurationRepo configurationRepo = Dependencies.get().configurationProvider();

    public PlaylistLargePresenter(Context context) {

    }

    public String[] applyTemplateMapping(
            SongInfo songInfo,
            int linesCount,
            Station station
    ) {
        final String[] nowPlayingMetadataMapping = configurationRepo.getConfigurationForStation(station.getId())
                .getNowPlayingMetadataMapping();
        // With no templates configured, the empty array is returned as is, so the caller gets zero
        // lines rather than linesCount blank ones.
        if (nowPlayingMetadataMapping.length == 0) {
            return nowPlayingMetadataMapping;
        } else {
            return getLines(songInfo, nowPlayingMetadataMapping, linesCount);
        }
    }

    private String[] getLines(SongInfo songInfo, String[] mapping, int linesNumber) {
        Map<String, String> map = SongInfoMapper.toMap(songInfo);

        String[] lines = Stream.of(mapping)
                .map(line -> formatWithMapping(line, map))
                .toArray(String[]::new);
        return adjustToSize(lines, linesNumber);
    }

    private static String formatWithMapping(String source, Map<String, String> mapping) {
        // appliedValues collects each substituted value so the all-empty check can see them; a
        // line with no tokens leaves it empty, and allMatch on an empty stream is true, so such a
        // line also becomes empty.
        List<String> appliedValues = new ArrayList<>(source.length());

        // Every %%name token is replaced by its value from the map; a name missing from the map
        // yields an empty value.
        String line = replaceToken(REGEX_TEMPLATE_VARIABLE, source, matcher -> {
            String value = mapping.getOrDefault(matcher.group(1), "");
            appliedValues.add(value);
            return value;
        });

        // A line whose every substituted value is empty is dropped entirely
        return appliedValues.stream().allMatch(LangUtils::isEmpty) ? "" : line;
    }

    /**
     * Appends the text before each match and then the callback's value, then the rest after the
     * last match; values are copied literally, so a $ or backslash in them is not read as a group
     * reference as it would be by Matcher.appendReplacement.
     */
    private static String replaceToken(Pattern tokenPattern, String text, Function<Matcher, String> replacement) {
        StringBuilder builder = new StringBuilder();
        Matcher matcher = tokenPattern.matcher(text);
        int index = 0;
        for (; matcher.find(); index = matcher.end()) {
            builder.append(text, index, matcher.start()).append(replacement.apply(matcher));
        }

        // Without this step, anything after the last token, or the whole text when nothing
        // matches, would be lost.
        if (index < text.length()) {
            builder.append(text, index, text.length());
        }

        return builder.toString();
    }

    /**
     * Adjust array length
     *
     * @param array array
     * @param size  length
     * @return new shorted/extended array
     */
    @NonNull
    private static String[] adjustToSize(String[] array, int size) {
        // Example with size 3: five lines become [l0, l1, "l2\nl3\nl4"], while two lines become
        // [l0, l1, ""].
        return array.length > size
                ? mergeLasts(array, size - 1, Joiner.on("\n")::join)
                : extendArray(array, size, unused -> "");
    }

    private static <T> T[] extendArray(T[] src, int newSize, IntFunction<T> factory) {
        int srcSize = src.length;
        if (srcSize >= newSize) {
            return src;
        }

        // copyOf fills the new slots with null, and the loop then replaces each one with a factory
        // value.
        T[] result = Arrays.copyOf(src, newSize);
        for (int i = srcSize; i < newSize; i++) {
            result[i] = factory.apply(i);
        }
        return result;
    }

    private static <T> T[] mergeLasts(T[] source, int from, Function<T[], T> merger) {
        // result keeps indexes 0 to from, and its last slot is overwritten by the merge of
        // source[from..end]; with from 2 and five elements, the tail holds elements 2 to 4.
        T[] result = Arrays.copyOfRange(source, 0, from + 1);
        T[] tail = Arrays.copyOfRange(source, from, source.length);
        result[from] = merger.apply(tail);
        return result;
    }
}
