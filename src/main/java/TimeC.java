/**
 * Loads native library TimeC on class load; TempsSys is implemented natively.
 */
public class TimeC {
	
	public native long TempsSys();
	
	static{
		System.loadLibrary("TimeC");
	}

}
