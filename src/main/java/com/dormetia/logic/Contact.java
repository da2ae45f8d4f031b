package com.dormetia.logic;

import java.io.Serializable;

/**
 * The contact chosen for texting; the session only keeps the selection.
 */
public class Contact implements Serializable {
}
