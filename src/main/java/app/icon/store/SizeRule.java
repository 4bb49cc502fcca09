package app.icon.store;

public final class SizeRule {

    public int base;
    public int range;
    public int mode;
    public boolean percent;
    public boolean ranged;
    public boolean enabled;
    public String value = "";

    public final int resolveSize(int imageSize) {
        int size;

        size = (value.length() > 0) ?
                percent ? (imageSize * Integer.parseInt(value) / 100) : (Integer.parseInt(value)) :
                imageSize;
        size = Math.min(size, 255);

        return size;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public final boolean matches(int size) {
        boolean match = true;

        if (ranged)
            switch (mode) {
                case 0:
                    match = (size == base);
                    break;

                case 1:
                default:
                    if ((base - range <= size) && (base + range >= size))
                        match = true;
                    else
                        match = false;
                    break;

                case 3:
                    if ((base - range <= size) && (base >= size))
                        match = true;
                    else
                        match = false;
                    break;

                case 2:
                    if ((base <= size) && (base + range >= size))
                        match = true;
                    else
                        match = false;
                    break;

            }
        else
            match = (size == base);

        return match;
    }

}
