/*
 * Pair of two flags, isChina and cacheable, compared and hashed field by field.
 */
package app.bridge;

public final class PackageClassification {
    public final boolean isChina;
    public final boolean cacheable;

    public PackageClassification(boolean isChina, boolean cacheable) {
        this.isChina = isChina;
        this.cacheable = cacheable;
    }

    @Override
    public final String toString() {
        return "PackageClassification(isChina=" + this.isChina + ", cacheable=" + this.cacheable + ')';
    }

    @Override
    public final int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false; isChina true with cacheable
        // false yields 1231*31+1237 = 39398, and each of the four combinations hashes differently.
        return (Boolean.hashCode(this.isChina) * 31) + Boolean.hashCode(this.cacheable);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PackageClassification)) {
            return false;
        }
        PackageClassification packageClassification = (PackageClassification) other;
        if (this.isChina != packageClassification.isChina) {
            return false;
        }
        return this.cacheable == packageClassification.cacheable;
    }
}
