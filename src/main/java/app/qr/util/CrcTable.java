/*
 * Builds the 256-entry table once at construction. The CrcParams argument is not read; width is
 * fixed at 16, giving a mask of 0xFFFF.
 */
package app.qr.util;

/*
 * Lookup table for a table-driven CRC-16 (polynomial 0x1021).
 */
public class CrcTable {
    public byte width;
    public long mask;
    public long[] table;

    public CrcTable(CrcParams crcParams) {
        this.mask = -1;
        this.width = 16;
        if (width < 64) {
            this.mask = (1L << width) - 1L;
        }
        this.table = new long[256];
        this.buildTable();
    }

    public final void buildTable() {
        for (int i = 0; i < this.table.length; i++) {
            // Each entry is byte i moved to the top of the 16-bit register, then run through eight
            // MSB-first shifts, XORing the polynomial whenever the top bit was set.
            long topbit = 1L << this.width - 1;
            long inbyte = i;
            long reg;
            if (this.width > 8) {
                reg = inbyte << this.width - 8;
            } else {
                reg = inbyte;
            }

            for (int bit = 0; bit < 8; ++bit) {
                if ((reg & topbit) != 0L) {
                    reg = reg << 1 ^ 0x1021;
                } else {
                    reg <<= 1;
                }
            }
            // Drops bits above the width pushed out by the left shifts.
            reg &= this.mask;

            this.table[i] = reg;
        }

    }

}
