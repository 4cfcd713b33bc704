package media.player.impl;

/**
 * Implements the SL config descriptor.
 * 
 * 
 * @ingroup iso14496
 */
public class SlConfigDescriptor implements Extension
{
	/**
	 * Bit-level fields. read, write and getSize must keep the same field order and widths.
	 */
	private boolean startFlag = false;
	private boolean endFlag = false;
	private int idleLength = 0;
	
	private boolean paddingFlag = false;
	
	public AdtsFrameInfo config = null;
	

	/** Predefined mode; 0 means the config is read and written */
	private int predefinedMode = 0;

	
	public SlConfigDescriptor()
	{
		config = new AdtsFrameInfo();
		
		this.predefinedMode = 0; //unless otherwise specified, the mode is custom
		this.startFlag = false;
		this.endFlag = false;
	}
	
	public SlConfigDescriptor(int predefinedMode)
	{
		config = new AdtsFrameInfo();
		
		this.predefinedMode = predefinedMode;
				
		this.startFlag = false;
		this.endFlag = false;
	}

	public SlConfigDescriptor(BitReader br, int objectType, int streamType, int samplingRate)
	{
		config = new AdtsFrameInfo();
				
		// Any nonzero mode means the config is neither read nor written, and it adds nothing to
		// the size.
		this.predefinedMode = streamType; //assume streamType and predefined are the same 
		
		//Sampling frequency index can be set using the sampling rate
		config.setSamplingFrequencyIndex(AudioSpecificConfig.indexForRate(samplingRate));
		config.setObjectType( objectType );
		
		read(br);
		
	}
		
	
	public void read(BitReader br)
	{
		// The 14-bit idle length is present only when the end flag is set. The padding flag
		// follows it, then the config in mode 0 only.
		startFlag = br.readFlag();		
		endFlag = br.readFlag();
		if(endFlag == true)
			idleLength = br.readBits(14);
		
		
		paddingFlag = br.readFlag();
		
		if( predefinedMode == 0)
		{						
			config.read(br);
		}
		
		
	}

	public void write(BitReader br)
	{
		br.writeFlag( startFlag );
		br.writeFlag( endFlag );
		if( endFlag == true )
			br.writeBits( idleLength, 14 );
		
		br.writeFlag( paddingFlag );
		
		if(predefinedMode == 0)
		{
			config.write(br);
		}
	}
	
	public int getSize() 
	{
		// The result is in bits. Example: end flag set in a nonzero mode gives 3 + 14 = 17.
		int ret = 3; //3 bits for control flags
		
		if(endFlag == true)
			ret += 14;
		
		if( predefinedMode == 0)
			ret += config.getSize();
		
		return ret;		
	}

	/**
	 * In a nonzero mode the config is never read, so this reports whatever the config held at
	 * construction or was given through setConfig.
	 */
	public int getDataLength() {
		return config.getDataLength();		
	}
	
	public int getPayloadLength() {
		return config.getPayloadLength();		
	}
	

	public void setConfig(AdtsFrameInfo config)
	{		
		this.config = config;
	}

	
}
