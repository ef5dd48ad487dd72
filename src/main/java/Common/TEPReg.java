/*
 * A person's registration: code, contact details, opt-in, demographic answers, attempt count and
 * the order attached to it.
 */
package Common;

public class TEPReg {
    public int regid;
    public String code;
    public String email;
    public String name;
    public String lastname;
    public String phone;
    public String postalcode;
    public boolean optin;
    public String streetAddress;
    public String dateOfBirth;
    public String ageRange;
    public String partySize;
    public String childName;
    public int attempts;
    public TEPRegOrder tro;

    /**
     * Overwrites every field with those of reg. tro is assigned by reference, so both
     * registrations then share one order object. A null reg throws.
     */
    public void copy(TEPReg reg) {
        regid = reg.regid;
        code = reg.code;
        email = reg.email;
        name = reg.name;
        lastname = reg.lastname;
        phone = reg.phone;
        postalcode = reg.postalcode;
        optin = reg.optin;
        streetAddress = reg.streetAddress;
        dateOfBirth = reg.dateOfBirth;
        ageRange = reg.ageRange;
        partySize = reg.partySize;
        childName = reg.childName;
        attempts = reg.attempts;
        tro = reg.tro;
    }
}
