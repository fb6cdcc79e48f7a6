/*
 * Holds a track's volume and option indexes, starting at volume index 3 and option 0.
 */
package box.media.audiator.model;

public class VolumeSettings {
public int optionIndex;
public int volumeIndex;
public int stateCode;
public int flagCode;

public VolumeSettings() {
	this.volumeIndex = 3;
	this.optionIndex = 0;

	this.stateCode = 0;
	this.flagCode = 0;
}
}
