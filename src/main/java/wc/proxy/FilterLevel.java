package wc.proxy;

/** Filter levels to be utilized by proxy service */
public enum FilterLevel {
    Off,

    Moderate,

    Strict
}
