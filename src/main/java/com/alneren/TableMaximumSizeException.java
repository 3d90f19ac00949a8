package com.alneren;

/**
 * Indicates that the table has reached its maximum size.
 **/
public class TableMaximumSizeException extends RuntimeException
{
    /**
     * Fixed serial version. The exception carries no fields of its own.
     */
    private static final long serialVersionUID = 1L;
}
