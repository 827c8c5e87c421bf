package veltatix;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The header of a GeoTIFF file: its byte order and the entries of its first IFD, the GeoTIFF tags among them. */
public class GeoTiff {
	String GeoTiffFilename;
	RandomAccessFile GeoTiffFile;
	ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
	List<IFDEntry> tags = new ArrayList<IFDEntry>();

	public GeoTiff(){
	}

	public GeoTiff(String filename){
		GeoTiffFilename = filename;
	}

	public void setGeoTiffFilename(String filename){
		GeoTiffFilename = filename;
	}

	/** Opens the file, takes its byte order from II or MM and reads every entry of the first IFD. */
	public void readHeader() throws IOException {
		GeoTiffFile = new RandomAccessFile(GeoTiffFilename, "r");
		byteOrder = (GeoTiffFile.read() == 'M') ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
		tags = new ArrayList<IFDEntry>();
		long ifdOffset = read(4, 4).getInt() & 0xFFFFFFFFL;
		int entryCount = read(ifdOffset, 2).getShort() & 0xFFFF;
		for(int entryNo = 0; entryNo < entryCount; entryNo++){
			ByteBuffer entryBuf = read(ifdOffset + 2 + 12 * entryNo, 12);
			FieldType type = FieldType.forCode(entryBuf.getShort(2));
			if(type == null)		//a reader skips the entries of an unknown type
				continue;
			IFDEntry entry = new IFDEntry(new Tag(entryBuf.getShort(0) & 0xFFFF), type);
			entry.count = entryBuf.getInt(4);
			entryBuf.position(8);
			//values of up to 4 bytes stand in the entry itself, longer ones at the offset it holds
			ByteBuffer valueBuf = (entry.count * type.size <= 4) ? entryBuf : read(entryBuf.getInt() & 0xFFFFFFFFL, entry.count * type.size);
			entry.value = new int[entry.count * (type.size == 8 ? 2 : 1)];
			for(int i = 0; i < entry.value.length; i++){
				if(type == FieldType.DOUBLE){
					long bits = valueBuf.getLong();
					entry.value[i++] = (int) (bits >>> 32);
					entry.value[i] = (int) bits;
				}
				else if(type.size == 1)
					entry.value[i] = valueBuf.get() & 0xFF;
				else if(type.size == 2)
					entry.value[i] = valueBuf.getShort() & 0xFFFF;
				else
					entry.value[i] = valueBuf.getInt();
			}
			tags.add(entry);
		}
	}

	private ByteBuffer read(long position, int length) throws IOException {
		byte[] bytes = new byte[length];
		GeoTiffFile.seek(position);
		GeoTiffFile.readFully(bytes);
		return ByteBuffer.wrap(bytes).order(byteOrder);
	}

	public void close() throws IOException {
		if(GeoTiffFile != null)
			GeoTiffFile.close();
	}

	public List<IFDEntry> getTags(){
		return tags;
	}

	public void setTags(List<IFDEntry> entries){
		tags = new ArrayList<IFDEntry>(entries);
	}

	/** The entry of a tag, null when the file has none. */
	public IFDEntry findTag(Tag tag){
		for(IFDEntry entry : tags)
			if(entry.tag.number == tag.number)
				return entry;
		return null;
	}

	/** Removes the entry with the tag of the given one, whatever its type. */
	public void deleteTag(IFDEntry entry){
		IFDEntry found = findTag(entry.tag);
		if(found != null)
			tags.remove(found);
	}

	private int getValue(Tag tag, int index, int absent){
		IFDEntry entry = findTag(tag);
		return (entry == null) ? absent : entry.value[index];
	}

	private int getCount(Tag tag){
		IFDEntry entry = findTag(tag);
		return (entry == null) ? 0 : entry.count;
	}

	public int getWidth(){ return getValue(Tag.ImageWidth, 0, 0); }
	public int getHeight(){ return getValue(Tag.ImageLength, 0, 0); }
	public int getBitsPerSample(){ return getValue(Tag.BitsPerSample, 0, 1); }
	public int getSamplesPerPixel(){ return getValue(Tag.SamplesPerPixel, 0, 1); }
	public int getPlanarConfiguration(){ return getValue(Tag.PlanarConfiguration, 0, 1); }
	public int getRowsPerStrip(){ return getValue(Tag.RowsPerStrip, 0, getHeight()); }
	public int getStripByteCounts(int i){ return getValue(Tag.StripByteCounts, i, 0); }
	public int getTotalStrips(){ return getCount(Tag.StripOffsets); }
	public int getTileOffsets(int i){ return getValue(Tag.TileOffsets, i, 0); }
	public int getTileByteCounts(int i){ return getValue(Tag.TileByteCounts, i, 0); }
	public int getTileWidth(){ return getValue(Tag.TileWidth, 0, 0); }
	public int getTileHeight(){ return getValue(Tag.TileLength, 0, 0); }
	public int getTileCount(){ return getCount(Tag.TileOffsets); }
	public ByteOrder getByteOrder(){ return byteOrder; }

	/** Adds an entry, replacing the one with the same tag. */
	private void setTag(Tag tag, FieldType type, int... values){
		IFDEntry entry = new IFDEntry(tag, type);
		entry.count = values.length / (type.size == 8 ? 2 : 1);
		entry.value = values;
		deleteTag(entry);
		tags.add(entry);
	}

	private static int[] repeat(int value, int count){
		int[] values = new int[count];
		Arrays.fill(values, value);
		return values;
	}

	public void setByteOrder(ByteOrder order){ byteOrder = order; }
	public void setWidth(int width){ setTag(Tag.ImageWidth, FieldType.LONG, width); }
	public void setHeight(int height){ setTag(Tag.ImageLength, FieldType.LONG, height); }
	public void setRowsPerStrip(int rows){ setTag(Tag.RowsPerStrip, FieldType.LONG, rows); }
	public void setStripOffsetsTagAlongWithArray(int count){ setTag(Tag.StripOffsets, FieldType.LONG, new int[count]); }
	public void setStripByteCountsTagAlongWithArray(int count){ setTag(Tag.StripByteCounts, FieldType.LONG, new int[count]); }
	public void setStripOffsets(int i, int offset){ findTag(Tag.StripOffsets).value[i] = offset; }
	public void setStripByteCounts(int i, int count){ findTag(Tag.StripByteCounts).value[i] = count; }
	public void setBitsPerSample(int bps, int spp){ setTag(Tag.BitsPerSample, FieldType.SHORT, repeat(bps, spp)); }
	public void setSamplesPerPixel(int spp){ setTag(Tag.SamplesPerPixel, FieldType.SHORT, spp); }
	/** RGB for three samples a pixel, else BlackIsZero. */
	public void setPhotometricInterpretation(int spp, int bps){ setTag(Tag.PhotometricInterpretation, FieldType.SHORT, (spp == 3) ? 2 : 1); }
	/** The first row is the top, the first column the left. */
	public void setOrientation(){ setTag(Tag.Orientation, FieldType.SHORT, 1); }
	/** The samples of a pixel stand together. */
	public void setPlanarConfiguration(int spp){ setTag(Tag.PlanarConfiguration, FieldType.SHORT, 1); }
	public void setXResolution(){ setTag(Tag.XResolution, FieldType.RATIONAL, 1, 1); }
	public void setYResolution(){ setTag(Tag.YResolution, FieldType.RATIONAL, 1, 1); }
	/** No absolute unit: the georeferencing gives the pixel size. */
	public void setResolutionUnit(int spp){ setTag(Tag.ResolutionUnit, FieldType.SHORT, 1); }
	/** One value a sample, of the kind of the copied input: unsigned integers where it names none. */
	public void setSampleFormat(int bps, int spp){ setTag(Tag.SampleFormat, FieldType.SHORT, repeat(getValue(Tag.SampleFormat, 0, 1), spp)); }

	/** Writes the tags as one IFD at start, in the file's byte order, longer values after it, next-IFD offset 0. */
	public void writeIFD(FileChannel channel, int start) throws IOException {
		int ifdLength = 2 + 12 * tags.size() + 4, valuesLength = 0;
		for(IFDEntry entry : tags)
			if(entry.count * entry.type.size > 4)
				valuesLength += (entry.count * entry.type.size + 1) & ~1;	//each starts on a word boundary
		ByteBuffer ifdBuf = ByteBuffer.allocate(ifdLength + valuesLength).order(byteOrder);
		ifdBuf.putShort((short) tags.size());
		int valuesPosition = ifdLength;
		for(IFDEntry entry : tags){
			ifdBuf.putShort((short) entry.tag.number).putShort((short) entry.type.code).putInt(entry.count);
			int entryEnd = ifdBuf.position() + 4;
			if(entry.count * entry.type.size > 4){
				ifdBuf.putInt(start + valuesPosition);
				putValues(ifdBuf.duplicate().order(byteOrder).position(valuesPosition), entry);
				valuesPosition += (entry.count * entry.type.size + 1) & ~1;
			}
			else
				putValues(ifdBuf, entry);
			ifdBuf.position(entryEnd);
		}
		ifdBuf.putInt(0);
		ifdBuf.rewind();
		channel.write(ifdBuf, start);
	}

	private static void putValues(ByteBuffer buffer, IFDEntry entry){
		for(int i = 0; i < entry.value.length; i++){
			if(entry.type == FieldType.DOUBLE){
				long high = entry.value[i++];
				buffer.putLong((high << 32) | (entry.value[i] & 0xFFFFFFFFL));
			}
			else if(entry.type.size == 1)
				buffer.put((byte) entry.value[i]);
			else if(entry.type.size == 2)
				buffer.putShort((short) entry.value[i]);
			else
				buffer.putInt(entry.value[i]);
		}
	}
}
