package app.timing;

/**
 * Something that a clock advances by the milliseconds that passed.
 */
public interface Ticker {

    public void advance(int elapsed);
}
