package de.zenlara.local400.model;

/**
 * Class represents the address of the service provider
 */
public class ServiceProviderAddress extends Address {
	
	/**
	 * Set if the address should be used
	 */
	private boolean useServiceProviderAddress;
	
	/**
	 * Constructor without choice
	 * @param name Name
	 * @param street Streetname
	 * @param city Cityname
	 * @param zipCode Zipcode
	 */
	public ServiceProviderAddress(String name, String street, String city, String zipCode) {
		// This form leaves useServiceProviderAddress false, the boolean default.
		super(name, street, city, zipCode);
	}
	
	/**
	 * Default constructor with choice
	 * @param name Name
	 * @param street Streetname
	 * @param city Cityname
	 * @param zipCode Zipcode
	 * @param useServiceProviderAddress Whether the address should be used
	 */
	public ServiceProviderAddress(String name, String street, String city, String zipCode, boolean useServiceProviderAddress) {
		super(name, street, city, zipCode);
		// PrintPageCreator checks the address only for null and does not read this flag.
		this.useServiceProviderAddress = useServiceProviderAddress;
	}
	
	/**
	 * Getter and Setter
	 */
	public boolean isUseServiceProviderAddress() {
		return useServiceProviderAddress;
	}
	
	public void setUseServiceProviderAddress(boolean useServiceProviderAddress) {
		this.useServiceProviderAddress = useServiceProviderAddress;
	}
	
}
