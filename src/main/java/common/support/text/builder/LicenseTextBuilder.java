/*
 * Each helper works on builders the caller owns and changes them in place, and the licence helpers
 * format every line through fragment.toLine. buildLabel and buildNote return result's text as it
 * stands after the append, which contains the new lines only when builder and result are the same
 * object.
 */
package common.support.text.builder;

import app.coupon.view.LicenseFragment;
import app.loyalty.model.Option;

import java.util.List;

/**
 * Text helpers: the lines of the licence screen, the Sign in with Apple state, follower counts
 * and text prefixes.
 */
public class LicenseTextBuilder {

    /** Appends text as a line to builder and returns the text of result. */
    public static String buildLabel(LicenseFragment fragment, String text, StringBuilder builder, StringBuilder result) {
        builder.append(fragment.toLine(text));
        return result.toString();
    }

    /** Appends two lines to builder and returns the text of result. */
    public static String buildNote(LicenseFragment fragment, String first, StringBuilder builder, String second,
                                   StringBuilder result) {
        builder.append(fragment.toLine(first)).append(fragment.toLine(second));
        return result.toString();
    }

    /** Appends three lines to builder. */
    public static void appendLines(LicenseFragment fragment, String first, StringBuilder builder, String second,
                                   String third) {
        builder.append(fragment.toLine(first)).append(fragment.toLine(second)).append(fragment.toLine(third));
    }

    /** Adds option to options and returns a new, empty Option for the next entry. */
    public static Option addOption(List<Option> options, Option option) {
        // The passed option now belongs to the list, so the caller must fill the returned Option
        // instead of reusing the old one.
        options.add(option);
        return new Option();
    }

    /** A builder holding heading as its first line. */
    public static StringBuilder newBuilder(String heading) {
        return lineBuilder(heading, "\n");
    }

    /** A builder holding text followed by separator. */
    public static StringBuilder lineBuilder(String text, String separator) {
        return new StringBuilder(text).append(separator);
    }

    /** The Sign in with Apple state: the barcode number followed by the random part. */
    public static String buildState(StringBuilder builder, String barcodeNo, String random) {
        // The state is appended to whatever builder already holds, so a builder that isn't empty
        // gives a longer state.
        return builder.append(barcodeNo).append(random).toString();
    }

    /** count plus delta, counting a missing count as 0. */
    public static Integer adjustCount(Integer count, int delta) {
        // Unboxes, then reboxes the sum: adjustCount(null, 1) gives 1, and adjustCount(4, -1)
        // gives 3.
        return (count == null ? 0 : count) + delta;
    }

    /** prefix followed by text. */
    public static String appendText(String prefix, String text) {
        // A null text is written as "null", as Java string concatenation does.
        return prefix + text;
    }
}
