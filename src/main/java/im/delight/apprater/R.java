package im.delight.apprater;

public final class R {

	private R() {}

}
