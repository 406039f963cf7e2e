package lib;

/** A class of an extra jar on j2e.class.path, for the launch tests. */
public class Extra {
}
