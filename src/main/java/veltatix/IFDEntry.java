package veltatix;

/**
 * One entry of a TIFF image file directory, ordered by tag number.
 * value holds one int a value; a RATIONAL or SRATIONAL holds its numerator and denominator,
 * a DOUBLE the high and low words of its bits, a FLOAT its bits.
 */
public class IFDEntry implements Comparable<IFDEntry> {
	Tag tag;
	FieldType type;
	int count;
	int[] value;

	public IFDEntry(Tag tag, FieldType type){
		this.tag = tag;
		this.type = type;
	}

	public int compareTo(IFDEntry other){
		return Integer.compare(tag.number, other.tag.number);
	}
}
