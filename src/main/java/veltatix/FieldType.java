package veltatix;

/** The TIFF field types, BYTE to DOUBLE, with their codes and their sizes in bytes. */
public enum FieldType {
	BYTE(1,1), ASCII(2,1), SHORT(3,2), LONG(4,4), RATIONAL(5,8), SBYTE(6,1),
	UNDEFINED(7,1), SSHORT(8,2), SLONG(9,4), SRATIONAL(10,8), FLOAT(11,4), DOUBLE(12,8);

	final int code, size;

	FieldType(int code, int size){
		this.code = code;
		this.size = size;
	}

	/** The field type of a TIFF code, null for a code that is not a type above. */
	static FieldType forCode(int code){
		for(FieldType type : values())
			if(type.code == code)
				return type;
		return null;
	}
}
