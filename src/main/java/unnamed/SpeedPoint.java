/*
 * Immutable record read in batches from a binary stream, each tied to the TileKey it was read for.
 * readAll reads an unsigned 16-bit count, then for each record a short count, short index, short
 * azimuth and one signed speed byte. The constructor rejects azimuths outside 0 to 360, and equals
 * and hashCode cover all four numbers plus the owner.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

public final class SpeedPoint {
    public final int speed;
    public final int azimuth;
    public final int count;
    public final int index;
    private final TileKey owner;

    public final boolean isSpecial() {
        // Speed -2, which a signed byte can carry, marks the special case; isSpeedValid is false
        // for it and for any other negative speed.
        return this.speed == 0xFFFF_FFFE;
    }

    public final boolean isSpeedValid() {
        return this.speed >= 0x00;
    }

    public final boolean equals( final Object o ) {
        if ( this != o ) {
            if ( o == null ) {
                return false;
            }
            if ( this.getClass() != o.getClass() ) {
                return false;
            }
            final SpeedPoint other = (SpeedPoint) o;
            return this.azimuth == other.azimuth && this.speed == other.speed
                    && this.count == other.count && this.index == other.index 
                    &&  ( this.owner == null ? other.owner == null : this.owner.equals( other.owner ) );
        }
        return true;
    }

    public final int hashCode() {
        // Standard 31-multiplier hash over speed, azimuth, owner hash, count and index, matching
        // the fields equals compares.
        return ( (31 * ((31 * (31 * this.speed + azimuth))
				+ ( this.owner != null ? this.owner.hash : 0x00 )))
				+ count)*31 + index;
    }

    private SpeedPoint( final TileKey owner, final int count, final int index, final int azimuth, final int speed ) {
    	this.owner = owner;
    	this.count = count;
        this.index = index;
        
        if (speed > 0x7F) {
        	throw new IllegalArgumentException("Speed wrong: " + speed);
        }
        if (azimuth < 0x00 || azimuth > 0x168) {
        	throw new IllegalArgumentException("Azi wrong: " + azimuth);
        }
        
        this.speed = speed;
        this.azimuth = azimuth;
    }

    public static SpeedPoint[] readAll( final TileKey owner, final DataInput dataInput ) throws IOException {
        // A count of zero gives an empty array.
        final int length = dataInput.readUnsignedShort() & 0xFFFF;
        final SpeedPoint[] array = new SpeedPoint[ length ];

        for ( int i = 0x00; i < array.length; ++i ) {
        	short count = dataInput.readShort();
        	short index = dataInput.readShort();
        	short azimuth = dataInput.readShort();
        	byte speed = dataInput.readByte();
            array[ i ] = new SpeedPoint( owner, count, index, azimuth, speed );
        }
        return array;
    }
}
