/*
 * Stand-in: a small working replacement for the outside licence library's customer record (no registry
 * serves it). It only holds the customer details that a licence activation is asked for.
 */
package dev.entities;

public class Customer {

    private String firstName;
    private String lastName;
    private String email;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }
}
