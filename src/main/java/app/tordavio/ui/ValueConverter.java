/*
 * Turns single values into results for the catalog and update code, with one behaviour per kind.
 * Kind 0 reads a channel object into a ChannelInfo or null, kind 1 returns only an object's
 * "channel" string, and kind 4 takes a string's first character. Kinds 6 and 7 check a short array
 * and return Unit, and every other kind formats a number's low byte as two lowercase hex digits.
 * The constants are created once in the static block and hold no state beyond kind, so one
 * instance can serve any number of calls. The hex kinds serve as the per-byte transform for
 * joinToString in UpdateManager.
 */
package app.tordavio.ui;

import android.util.JsonReader;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import java.util.Arrays;
import kotlin.jvm.internal.Intrinsics;

/**
 * A single Function1 whose behaviour is chosen by kind (0 to 9). Each public constant fixes one
 * kind, and all are built with arity 1.
 */
public final class ValueConverter extends Lambda implements Function1 {
    public static final ValueConverter CHANNEL_INFO;
    public static final ValueConverter CHANNEL_NAME;
    public static final ValueConverter HEX_BYTE;
    public static final ValueConverter HEX_BYTE_2;
    public static final ValueConverter FIRST_CHAR;
    public static final ValueConverter HEX_BYTE_3;
    public static final ValueConverter IGNORE_AUDIO;
    public static final ValueConverter IGNORE_AUDIO_2;
    public static final ValueConverter DIGEST_HEX;
    public static final ValueConverter DIGEST_HEX_2;
    /**
     * Set once in the constructor. Kind 9, and any value not matched by a case, falls to the
     * default hex branch.
     */
    public final int kind;

    static {
        CHANNEL_INFO = new ValueConverter(1, 0);
        CHANNEL_NAME = new ValueConverter(1, 1);
        HEX_BYTE = new ValueConverter(1, 2);
        HEX_BYTE_2 = new ValueConverter(1, 3);
        FIRST_CHAR = new ValueConverter(1, 4);
        HEX_BYTE_3 = new ValueConverter(1, 5);
        IGNORE_AUDIO = new ValueConverter(1, 6);
        IGNORE_AUDIO_2 = new ValueConverter(1, 7);
        DIGEST_HEX = new ValueConverter(1, 8);
        DIGEST_HEX_2 = new ValueConverter(1, 9);
    }

    /**
     * arity goes to Lambda; every constant passes 1, matching invoke's single argument.
     */
    public ValueConverter(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (this.kind) {
                case 0: {
                    JsonReader reader = (JsonReader) obj;
                    Intrinsics.checkNotNullParameter(reader, "reader");
                    reader.beginObject();
                    // Defaults: an id left as "" rejects the object if no id is read, while
                    // country "ZZ" and category "general" stand when their fields are absent.
                    String id = "";
                    String closed = null;
                    String country = "ZZ";
                    String category = "general";
                    boolean nsfw = false;
                    String name = "";
                    while (reader.hasNext()) {
                        String nextName = reader.nextName();
                        if (nextName != null) {
                            switch (nextName) {
                                case "closed":
                                    closed = CatalogUpdater.readNullableString(reader);
                                    continue;
                                case "id":
                                    // Unlike readNullableString, nextString makes JsonReader throw
                                    // on a JSON null id or name, and that error is rethrown.
                                    id = reader.nextString();
                                    Intrinsics.checkNotNullExpressionValue(id, "nextString(...)");
                                    continue;
                                case "name":
                                    name = reader.nextString();
                                    Intrinsics.checkNotNullExpressionValue(name, "nextString(...)");
                                    continue;
                                case "country":
                                    country = CatalogUpdater.readNullableString(reader);
                                    // A country read as null falls back to "ZZ", the same as an
                                    // absent field.
                                    if (country == null) {
                                        country = "ZZ";
                                    }
                                    continue;
                                case "categories": {
                                    // Only the first category is kept.
                                    reader.beginArray();
                                    boolean first = true;
                                    while (reader.hasNext()) {
                                        // Every element is read so the array is fully consumed,
                                        // and an empty array leaves "general".
                                        String nextString = reader.nextString();
                                        if (first) {
                                            Intrinsics.checkNotNull(nextString);
                                            first = false;
                                            category = nextString;
                                        }
                                    }
                                    reader.endArray();
                                    continue;
                                }
                                case "is_nsfw":
                                    nsfw = reader.nextBoolean();
                                    continue;
                                default:
                                    break;
                            }
                        }
                        reader.skipValue();
                    }
                    reader.endObject();
                    // Any non-null closed value rejects the channel. Only the first category is
                    // checked, and the match is exact: categories ["xxx","news"] reject the
                    // channel, while ["news","xxx"] keep it with category "news".
                    if (id.length() > 0 && !nsfw && closed == null && !Intrinsics.areEqual(category, "xxx")) {
                        return new ChannelInfo(id, name, country, category);
                    }
                    return null;
                }
                case 1: {
                    JsonReader reader = (JsonReader) obj;
                    Intrinsics.checkNotNullParameter(reader, "reader");
                    reader.beginObject();
                    String channel = null;
                    while (reader.hasNext()) {
                        // Other fields are skipped. A repeated "channel" keeps the last value, and
                        // an object with none returns null.
                        if (Intrinsics.areEqual(reader.nextName(), "channel")) {
                            channel = CatalogUpdater.readNullableString(reader);
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    return channel;
                }
                case 2: {
                    Number value = (Number) obj;
                    String format = "%02x";
                    Object[] args = new Object[1];
                    // byteValue keeps the low 8 bits, and %02x prints a Byte unsigned: -1 gives
                    // "ff", 10 gives "0a" and 256 gives "00".
                    args[0] = Byte.valueOf(value.byteValue());
                    // Hex formatting is not localized, so the default locale does not change the
                    // digits.
                    return String.format(format, Arrays.copyOf(args, 1));
                }
                case 3: {
                    // Same byte-to-hex conversion as kind 2.
                    Number value = (Number) obj;
                    String format = "%02x";
                    Object[] args = new Object[1];
                    args[0] = Byte.valueOf(value.byteValue());
                    return String.format(format, Arrays.copyOf(args, 1));
                }
                // Kind 4 rejects null, then returns the first character ("" for empty text).
                case 4: {
                    String text = (String) obj;
                    Intrinsics.checkNotNullParameter(text, "it");
                    return StringsKt.take(text, 1);
                }
                case 5: {
                    // Same conversion as kind 2.
                    Number value = (Number) obj;
                    String format = "%02x";
                    Object[] args = new Object[1];
                    args[0] = Byte.valueOf(value.byteValue());
                    return String.format(format, Arrays.copyOf(args, 1));
                }
                // Kinds 6 and 7 only reject a null array and return Unit.INSTANCE.
                case 6:
                    Intrinsics.checkNotNullParameter((short[]) obj, "it");
                    return Unit.INSTANCE;
                case 7:
                    Intrinsics.checkNotNullParameter((short[]) obj, "it");
                    return Unit.INSTANCE;
                case 8: {
                    // Same conversion as kind 2, used by DIGEST_HEX.
                    Number value = (Number) obj;
                    String format = "%02x";
                    Object[] args = new Object[1];
                    args[0] = Byte.valueOf(value.byteValue());
                    return String.format(format, Arrays.copyOf(args, 1));
                }
                default: {
                    // Kind 9, which DIGEST_HEX_2 uses, and any unmatched kind also format as in
                    // kind 2.
                    Number value = (Number) obj;
                    String format = "%02x";
                    Object[] args = new Object[1];
                    args[0] = Byte.valueOf(value.byteValue());
                    return String.format(format, Arrays.copyOf(args, 1));
                }
            }
        } catch (Throwable thrown) {
            // Any failure, such as an IOException from a JsonReader, is rethrown as is, since
            // invoke declares no checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
