/**
 * Holds two long counters, lr and lo, both starting at zero.
 */
class LrLo{
	long lr = 0;
	long lo = 0;
}
