package veltatix;

/** A TIFF tag by its number; the tags the program names are constants, any other is read and written back by its number. */
public class Tag {
	public static final Tag ImageWidth = new Tag(256), ImageLength = new Tag(257), BitsPerSample = new Tag(258),
		PhotometricInterpretation = new Tag(262), StripOffsets = new Tag(273), Orientation = new Tag(274),
		SamplesPerPixel = new Tag(277), RowsPerStrip = new Tag(278), StripByteCounts = new Tag(279),
		XResolution = new Tag(282), YResolution = new Tag(283), PlanarConfiguration = new Tag(284),
		ResolutionUnit = new Tag(296), TileWidth = new Tag(322), TileLength = new Tag(323),
		TileOffsets = new Tag(324), TileByteCounts = new Tag(325), ExtraSamples = new Tag(338),
		SampleFormat = new Tag(339);

	final int number;

	public Tag(int number){
		this.number = number;
	}
}
