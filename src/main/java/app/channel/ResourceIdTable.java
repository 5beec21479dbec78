package app.channel;

import com.cisco.callquality.R;

public final class ResourceIdTable {
	/** The styleable of the channel_band attribute, at index 0. */
	public static final int[] channelSelectionAttrs = R.styleable.ChannelSelection;

	private ResourceIdTable() {
	}
}
