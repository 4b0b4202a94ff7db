/*
 * Empty serializable base type; subclasses inherit Serializable through it without adding fields.
 */
package com.lanvifen.race.entity;

import java.io.Serializable;

public class BaseEntity implements Serializable {
}
