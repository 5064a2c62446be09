package com.raltetix.xweb.users.hibernateentities;

import com.raltetix.xweb.initialization.initializers.CommonProperties;
import com.raltetix.xweb.users.LoggedUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * Exposes the basic mapping for user informations
 */
public abstract class HibernateUser implements LoggedUser {

private static final long serialVersionUID = 1029844164170615804L;

// Informazioni di base
private String id_;
private String password_;
private Date passwordExpirationDate_;
private String email_;
private Date expirationDate_;
private boolean authenticated_;
private String country_;
private String language_;
private String domain_;

private String homepage_;
private String firstname_;
private String lastname_;
private String gender_;
private Date birthday_;
private String prov_;
private String zipCode_;
private String state_;
private String phone_;
private String mobile_;
private String address_;
private String city_;
private String fax_;
private Integer status_=new Integer(1);
private Set dynamicGroups_;
private Set staticGroups_;
private Set systemGroups_;

private List<OldPassword> oldPasswords_;


private XWebUserType type_;

boolean isDynamicGroupsLoaded_;

public HibernateUser() {
 super();
 authenticated_=false;
 staticGroups_=new HashSet();
 dynamicGroups_=new HashSet();
 isDynamicGroupsLoaded_=false;
 oldPasswords_=new ArrayList(0);
 systemGroups_=new HashSet();
}

public void initDynamicGroups(Session session) {
}


/**
* Restituisce l'insieme dei gruppi di appartenenza
*
* @return
*/
public Set getAssociatedGroups() {
 Set result=new HashSet();
 result.addAll(staticGroups_);
 result.addAll(dynamicGroups_);
 result.addAll(systemGroups_);
 return result;
}

/**
* Restituisce true se l'utente è in un gruppo statico o dinamico
*
* @param groupName
* @return
*/
public boolean isInGroup(String groupName) {
 if (staticGroups_.contains(groupName)||dynamicGroups_.contains(groupName)) return true;
 return false;
}

/**
* Restitusce l'insieme degli id dei gruppi statici
*
* @return
*/
public Set getStaticGroups() {
 return staticGroups_;
}

protected void setStaticGroups(Set staticGroups) {
 staticGroups_=staticGroups;
}

/**
* Aggiunge l'id del gruppo passato come parametro all'insieme dei gruppi di
* questo utente
*
* @param groupId
*/

public void addGroup(String groupId) {
 this.getStaticGroups().add(groupId);

}
/**
* Rimuove l'id del gruppo passato come parametro dall'insieme dei gruppi di
* questo utente
*
* @param groupId
*/

public void removeGroup(String groupId) {
 this.getStaticGroups().remove(groupId);
}

/**
* Aggiunge l'utente ai gruppi passati come parametro
* @param groupsId
*/
public static void addUserToGroups(HibernateUser user,Session hibernateSession,String[] groupsId) {

 if (groupsId==null||groupsId.length==0) return;
 
 try {
     for (int i = 0; i < groupsId.length; i++) {
     	String id = groupsId[i];
        user.addGroup(id);
		}
 } catch (HibernateException he) {
     throw he;
 } 
}


public void setDynamicGroups(Set dynamicGroups) {
 this.dynamicGroups_=dynamicGroups;
}

public void addDynamicGroup(String groupId) {
 dynamicGroups_.add(groupId);
}

public void removeDynamicGroup(String groupId) {
 dynamicGroups_.remove(groupId);
}

public void setSystemGroups(Set systemGroups) {
 this.systemGroups_=systemGroups;
}

public void addSystemGroup(String groupId) {
systemGroups_.add(groupId);
}

public void removeSystemGroup(String groupId) {
systemGroups_.remove(groupId);
}

/**
* @return ritorna l'id dell'utente
*/
public String getId() {
 return id_;
}
/**
* @param id
*            The id to set.
*/
public void setId(String id) {
 this.id_ = id;
}
/**
* @return Returns the status.
*/
public Integer getStatus() {
 return status_;
}
/**
* @param status
*            The status to set.
*/
public void setStatus(Integer status) {
 this.status_ = status;
}
/**
* @return Returns the fax.
*/
public String getFax() {
 return fax_;
}
/**
* @param fax
*            The fax to set.
*/
public void setFax(String fax) {
 this.fax_ = fax;
}

@Override
public Object clone() throws CloneNotSupportedException {
 return super.clone();
}

/**
* @return Restituisce la data di nascita.
*/
public Date getBirthday() {
 return birthday_;
}
/**
* @param birthday
*            The birthday to set.
*/
public void setBirthday(Date birthday) {
 birthday_ = birthday;
}
/**
* @return Returns the firstname.
*/
public String getFirstname() {
 return firstname_;
}
/**
* @param firstname
*            The firstname to set.
*/
public void setFirstname(String firstname) {
 this.firstname_ = firstname;
}
/**
* @return Returns the gender.
*/
public String getGender() {
 return gender_;
}
/**
* @param gender
*            The gender to set.
*/
public void setGender(String gender) {
 this.gender_ = gender;
}
/**
* @return Returns the lastname.
*/
public String getLastname() {
 return lastname_;
}
/**
* @param lastname
*            The lastname to set.
*/
public void setLastname(String lastname) {
 this.lastname_ = lastname;
}
/**
* @param authenticated
*            The authenticated to set.
*/
public void setAuthenticated(boolean authenticated) {
 authenticated_ = authenticated;
}
/**
* @return Returns the email.
*/
public String getEmail() {
 return email_;
}
/**
* @param email
*            The email to set.
*/
public void setEmail(String email) {
 email_ = email;
}
/**
* @return Returns the expirationDate.
*/
public Date getExpirationDate() {
 return expirationDate_;
}
/**
* @param expirationDate
*            The expirationDate to set.
*/
public void setExpirationDate(Date expirationDate) {
 expirationDate_ = expirationDate;
}
/**
* @return Returns the password.
*/
public String getPassword() {
 return password_;
}
/**
* @param password
*            The password to set.
*/
public void setPassword(String password) {
 password_ = password;
}

// Senza lingua impostata si usa il locale di default del sistema
public Locale getLocale() {
 if (language_!=null) {
     if (country_!=null) {
         return new Locale(language_,country_);
     } else {
         return new Locale(language_);
     }
 } else {
     return CommonProperties.getInstance().getDefaultLocale();
 }
}

public void setLocale(Locale locale) {
 language_ = locale.getLanguage();
 country_ = locale.getCountry();

}

public boolean isAuthenticated() {
 return authenticated_;
}

protected String getCountry() {
 return country_;
}

protected void setCountry(String country) {
 country_ = country;
}

public String getDomain() {
 return domain_;
}

public void setDomain(String domain) {
 domain_ = domain;
}

public String getHomepage() {
 return homepage_;
}

public void setHomepage(String homepage) {
 homepage_ = homepage;
}

protected String getLanguage() {
 return language_;
}

protected void setLanguage(String language) {
 language_ = language;
}

public String getMobile() {
 return mobile_;
}

public void setMobile(String mobile) {
 mobile_ = mobile;
}

public String getPhone() {
 return phone_;
}

public void setPhone(String phone) {
 phone_ = phone;
}



public String getProv() {
 return prov_;
}

public void setProv(String prov) {
 prov_ = prov;
}

public String getState() {
 return state_;
}

public void setState(String state) {
 state_ = state;
}

public String getZipCode() {
 return zipCode_;
}

public void setZipCode(String zipCode) {
 zipCode_ = zipCode;
}


public String getAddress() {
	return address_;
}

public void setAddress(String address) {
	this.address_ = address;
}

public String getCity() {
	return city_;
}

public void setCity(String city) {
	this.city_ = city;
}


public XWebUserType getType() {
	return type_;
}

public void setType(XWebUserType type) {
	this.type_ = type;
}


@Override
public String toString() {
	return getId();
}

public Date getPasswordExpirationDate() {
	return passwordExpirationDate_;
}

public void setPasswordExpirationDate(Date passwordExpirationDate) {
	this.passwordExpirationDate_ = passwordExpirationDate;
}

public List<OldPassword> getOldPasswords() {
	return oldPasswords_;
}

public void setOldPasswords(List<OldPassword> oldPasswords) {
	this.oldPasswords_ = oldPasswords;
}


}
