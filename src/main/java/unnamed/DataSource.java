package unnamed;

/**
 * A source of bytes.
 */
public interface DataSource {

	byte[] getData();

}
