package mellevex.types.enumeration;

import mellevex.types.IMType;

/**
 * Base of the types whose value is one of a list of values.
 */
public abstract class IMTypeEnum extends IMType
{
}
