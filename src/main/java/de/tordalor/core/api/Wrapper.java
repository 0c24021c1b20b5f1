/*
 * A serialisable snapshot of one wrapper: its name, online flag, CPU usage and memory counters in
 * bytes. update copies everything but the final name from a newer snapshot, so servers that share
 * this instance see the new values. The string getters format the raw numbers for display with two
 * decimals.
 */
package de.tordalor.core.api;

import java.io.Serializable;
import java.text.DecimalFormat;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

@Getter
@AllArgsConstructor
public class Wrapper implements Serializable {

    /**
     * 1024³ turns byte counts into GiB. The long is divided by a float, so the result is a float.
     * For example, 2147483648 bytes divided by 1073741824 gives 2.0, shown as "2.00".
     */
    private static final float memoryFactor = 1024*1024*1024;
    private static final DecimalFormat formatter = new DecimalFormat("0.00");

    @NonNull private final String name;
    private boolean online;
    private double cpuUsage;
    private long usedMemory, freeMemory, totalMemory;

    protected void update(Wrapper wrapper) {
        this.online = wrapper.isOnline();
        this.cpuUsage = wrapper.getCpuUsage();
        this.usedMemory = wrapper.getUsedMemory();
        this.freeMemory = wrapper.getFreeMemory();
        this.totalMemory = wrapper.getTotalMemory();
    }

    /**
     * cpuUsage is read as a fraction, so 0.257 becomes 25.7 and is shown as "25.70%".
     */
    public String getCpuUsagePercent() {
        return formatter.format(cpuUsage * 100)+"%";
    }

    public String getTotalMemoryString() {
        return formatter.format(totalMemory / memoryFactor);
    }

    public String getUsedMemoryString() {
        return formatter.format(usedMemory / memoryFactor);
    }

    public String getFreeMemoryString() {
        return formatter.format(freeMemory / memoryFactor);
    }

    /**
     * Every field takes part, including the load figures, so two snapshots with the same name but
     * different memory counters are not equal. hashCode mixes the same fields and folds each
     * long's upper half into its lower half.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Wrapper wrapper = (Wrapper) o;
        if (online != wrapper.online) return false;
        if (Double.compare(wrapper.cpuUsage, cpuUsage) != 0) return false;
        if (usedMemory != wrapper.usedMemory) return false;
        if (freeMemory != wrapper.freeMemory) return false;
        if (totalMemory != wrapper.totalMemory) return false;
        return name.equals(wrapper.name);
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = name.hashCode();
        result = 31 * result + (online ? 1 : 0);
        temp = Double.doubleToLongBits(cpuUsage);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (int) (usedMemory ^ (usedMemory >>> 32));
        result = 31 * result + (int) (freeMemory ^ (freeMemory >>> 32));
        result = 31 * result + (int) (totalMemory ^ (totalMemory >>> 32));
        return result;
    }
}
