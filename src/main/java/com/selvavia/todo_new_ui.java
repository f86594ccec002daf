/*
 * Declares an empty class with no fields or methods.
 */
package main.java.com.selvavia;

public class todo_new_ui {
}
