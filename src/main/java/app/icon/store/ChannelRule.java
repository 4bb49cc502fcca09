/*
 * Describes how one colour channel is tested and rewritten: matches checks a channel value against
 * base, exactly or inside a window chosen by mode when ranged is set, and resolve turns the value
 * text into an output number.
 */
package app.icon.store;

public final class ChannelRule {

    public int base;
    public int range;
    public int mode;
    public boolean percent;
    public boolean ranged;
    public boolean enabled;
    public String value = "";

    public final int resolve(int channel) {
        int result;

        // Empty text keeps the input, and parseInt throws on text that is not a number. Example:
        // channel 200 with value "50" and percent gives 100; without percent, "300" is capped to
        // 255.
        result = (value.length() > 0) ?
                percent ? (channel * Integer.parseInt(value) / 100) : (Integer.parseInt(value)) :
                channel;
        result = Math.min(result, 255);

        return result;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public final boolean matches(int channel) {
        boolean match = true;

        // Modes: 0 is exact, 2 is base to base+range, 3 is base-range to base, and 1 or any other
        // mode is base±range, all inclusive. With base 100, range 10 and mode 3, values 90 to 100
        // match.
        if (ranged)
            switch (mode) {
                case 0:
                    match = (channel == base);
                    break;

                case 1:
                default:
                    if ((base - range <= channel) && (base + range >= channel))
                        match = true;
                    else
                        match = false;
                    break;

                case 3:
                    if ((base - range <= channel) && (base >= channel))
                        match = true;
                    else
                        match = false;
                    break;

                case 2:
                    if ((base <= channel) && (base + range >= channel))
                        match = true;
                    else
                        match = false;
                    break;

            }
        else
            match = (channel == base);

        return match;
    }

}
