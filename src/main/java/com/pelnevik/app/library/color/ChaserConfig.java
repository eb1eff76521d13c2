package com.pelnevik.app.library.color;

/**
 * Holds one packed byte and its 8 bits, index 0 being the most significant; every setter repacks
 * so both views stay equal.
 */
public class ChaserConfig {

	public static final String LOG_TAG = "ChaserConfigHelper";
	public static final boolean DEBUG = false;

	/**
	 * Convenience representation of the chaser config
	 */
	private int[] bits = new int[]{0,0,0,0,0,0,0,0};
	private int packedValue = 0;
	
	public ChaserConfig(int packedValue){
		this.packedValue = packedValue;
		this.bits = toBits(packedValue);
	}

	/**
	 * The array is kept, not copied, so later changes by the caller go into this config without
	 * updating the packed value.
	 */
	public ChaserConfig(int[] bits){
		this.bits = bits;
		this.packedValue = fromBits(bits);
	}

	/**
	 * Get the packed byte
	 */
	public int getPackedValue(){
		return packedValue;
	}

	/**
	 * Get the bit at index 6
	 */
	public int getBit6(){
		return bits[6];
	}
	
	/**
	 * Set the bit at index 6
	 */
	public void setBit6(int bit){
		bits[6] = bit;
		this.packedValue = fromBits(bits);
	}
	
	/**
	 * Get the bit at index 7
	 */
	public int getBit7(){
		return bits[7];
	}
	
	/**
	 * Set the bit at index 7
	 */
	public void setBit7(int bit){
		bits[7] = bit;
		this.packedValue = fromBits(bits);
	}

	/**
	 * Get the bits at index 5 and 4 as a two-bit value
	 */
	public int getBits45(){
		// Bits 5 and 4 of the array are bits 2 and 3 of the packed value, so this differs from
		// getMode, which reads packed bits 4 and 5.
		return fromBits(new int[]{bits[4], bits[5]});
	}

	public void setBits45(int zBits){
		int[] newBits = toBits(zBits);
		// Only the two low bits of the argument are kept; 6 stores bits 1 and 0 as 1, 0.
		bits[5] = newBits[7];
		bits[4] = newBits[6];
		this.packedValue = fromBits(bits);
	}
	
	/**
	 * Get the mode from bits 4 and 5 of the packed value
	 */
	public int getMode(){
		return (packedValue >> 4) & 0x0003;
	}

	/**
	 * Set the bits at index 3 and 2 from a two-bit value
	 */
	public void setBits23(int yBits){
		int[] newBits = toBits(yBits);
		bits[3] = newBits[7];
		bits[2] = newBits[6];
		this.packedValue = fromBits(bits);
	}
	
	/**
	 * Get the bits at index 1 and 0 as a two-bit value
	 */
	public int getBits01(){
		return fromBits(new int[]{bits[0], bits[1]});
	}
	
	public void setBits01(int xBits){
		int[] newBits = toBits(xBits);
		bits[1] = newBits[7];
		bits[0] = newBits[6];
		this.packedValue = fromBits(bits);
	}

	// Names the icon renderer reads the fields by
	public int getFlashMode(){
		return getBits01();
	}

	public int getColorMode(){
		return getBit7();
	}

	public int getBeamCount(){
		return getMode();
	}

	@Override
	public String toString(){
		String str = String.valueOf(packedValue) + " (";
		for (int i : bits)
			str += String.valueOf(i);
		str += ")";
		
		return str;
	}
	
	/**
	 * Splits a value into 8 bits, most significant bit first
	 * @param value value to split
	 * @return the bits
	 */
	public static int[] toBits(int value){
		int[] result = new int[8];
		
		for (int i=0;i<result.length;i++ ){
			// Bits above the lowest 8 are dropped; 5 becomes 00000101.
			result[result.length-1-i] = (value & 1 << i) >> i;
		}

		return result;
	}
	
	/**
	 * Packs bits, most significant bit first, into an integer value
	 * @param values bits to pack
	 * @return the packed value
	 */
	public static int fromBits(int[] values){
		
		int resultBits = 0;
		int multiplier = 1;
		// The last element is the least significant; {1,0} gives 2. Values other than 0 and 1 are
		// summed as they are.
		for (int i = values.length - 1; i >= 0; i--) {

			resultBits += values[i] * multiplier;

			// register
			multiplier *= 2;
		}

		return resultBits;
	}

}
