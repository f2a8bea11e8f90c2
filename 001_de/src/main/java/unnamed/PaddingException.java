package unnamed;

public final class PaddingException extends BaseException {

	public PaddingException() {
		super();
	}
	
	public PaddingException(String pMessage) {
		super(pMessage);
	}

}
