/*
 * Holds the settings of one panel in a profile and moves them three ways: as JSON through the
 * Moshi-annotated fields, across a Parcel, and from a comma-separated line that Profile.toString
 * produces. The copy constructor duplicates all six primitive fields into a separate object.
 * equals and hashCode cover the same six fields, so lists of panels compare by content.
 */
package unnamed;

import com.squareup.moshi.Json;

import android.os.Parcel;
import android.os.Parcelable;

import org.syretra.app.tinycore.json.JsonHexColor;

public class PanelConfig implements Parcelable {

    @SuppressWarnings("unused") /* Parcelable */
    public static final Creator<PanelConfig> CREATOR = new Creator<PanelConfig>() {

        @Override
        public final PanelConfig createFromParcel(Parcel source) {
            return new PanelConfig(source);
        }

        @Override
        public final PanelConfig[] newArray(int size) {
            return new PanelConfig[size];
        }

    };

    @Json(name = "type")
    public int type = 0;

    @Json(name = "backgroundColor")
    @JsonHexColor
    public int backgroundColor = 0xFF424242;

    @Json(name = "foregroundColor")
    @JsonHexColor
    public int foregroundColor = 0xFFFFFFFF;

    @Json(name = "orientation")
    public int orientation = 0;

    /**
     * Profile.usesAdvancedLayout treats -2 as unset; any other value marks the whole profile as
     * advanced.
     */
    @Json(name = "showOnlyCore")
    public int showOnlyCore = -2;

    @Json(name = "weight")
    public float weight = 1;

    public PanelConfig() { }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other scrambles the values.
     */
    protected PanelConfig(Parcel in) {
        type = in.readInt();
        backgroundColor = in.readInt();
        foregroundColor = in.readInt();
        orientation = in.readInt();
        showOnlyCore = in.readInt();
        weight = in.readFloat();
    }

    public PanelConfig(PanelConfig other) {
        type = other.type;
        backgroundColor = other.backgroundColor;
        foregroundColor = other.foregroundColor;
        orientation = other.orientation;
        weight = other.weight;
        showOnlyCore = other.showOnlyCore;
    }

    /**
     * Takes six fields in the order type, orientation, background, foreground, weight,
     * showOnlyCore, or seven fields where the second one is skipped. For example,
     * "0,0,-12434878,-1,1.0,-2" yields the default values. Fewer than six parts, an empty string
     * or a bad number all surface as IllegalStateException; with eight or more parts only the
     * first six are read.
     */
    public static PanelConfig parse(String string) {
        String[] parts = string.split(",");
        PanelConfig config = new PanelConfig();
        try {
            if (parts.length == 7) {
                config.type = Integer.parseInt(parts[0]);
                config.orientation = Integer.parseInt(parts[2]);
                config.backgroundColor = Integer.parseInt(parts[3]);
                config.foregroundColor = Integer.parseInt(parts[4]);
                config.weight = Float.parseFloat(parts[5]);
                config.showOnlyCore = Integer.parseInt(parts[6]);
            } else {
                config.type = Integer.parseInt(parts[0]);
                config.orientation = Integer.parseInt(parts[1]);
                config.backgroundColor = Integer.parseInt(parts[2]);
                config.foregroundColor = Integer.parseInt(parts[3]);
                config.weight = Float.parseFloat(parts[4]);
                config.showOnlyCore = Integer.parseInt(parts[5]);
            }
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            throw new IllegalStateException(e);
        }
        return config;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PanelConfig that = (PanelConfig) o;

        // Weight is compared with Float.compare, so two NaN weights count as equal.
        return backgroundColor == that.backgroundColor && foregroundColor == that.foregroundColor && orientation == that.orientation && showOnlyCore == that.showOnlyCore && type == that.type && Float.compare(that.weight, weight) == 0;

    }

    @Override
    public int hashCode() {
        int result = type;
        result = 31 * result + backgroundColor;
        result = 31 * result + foregroundColor;
        result = 31 * result + orientation;
        result = 31 * result + showOnlyCore;
        // Both +0.0f and -0.0f pass the != test as zero and add 0.
        result = 31 * result + (weight != +0.0f ? Float.floatToIntBits(weight) : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(backgroundColor);
        dest.writeInt(foregroundColor);
        dest.writeInt(orientation);
        dest.writeInt(showOnlyCore);
        dest.writeFloat(weight);
    }

}
