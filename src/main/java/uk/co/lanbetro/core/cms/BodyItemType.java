package uk.co.lanbetro.core.cms;

/** Kinds of page body item. */
public enum BodyItemType {
    IMAGE,
    AUDIO,
    HTML,
    YOUTUBE,
    COLLAPSE,
    DOCUMENT,
    UNSUPPORTED
}
