package unnamed;

/** The base of AppGuard; AppGuard instances serve only as registry keys. */
class BaseMidletScreen {
}
