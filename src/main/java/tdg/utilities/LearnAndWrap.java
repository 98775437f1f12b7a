package tdg.utilities;

public class LearnAndWrap {
	public static void main(String[] args) throws Exception {
	}
}
