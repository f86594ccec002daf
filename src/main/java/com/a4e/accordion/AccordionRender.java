/*
 * Callback that fills an accordion's body once its views exist.
 */
package com.a4e.accordion;

public interface AccordionRender {
    void renderBody(AccordionBuilder builder, Accordion accordion);
}
