package mellevex.types.flag;

import mellevex.types.IMType;

/**
 * Base of the types whose value is a set of one-character flags.
 */
public abstract class IMTypeFlag extends IMType
{
}
