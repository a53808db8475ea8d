/*
 * Turns a JSON policy section into a Constraints set. It walks the provider's constraint
 * definitions and, for each definition named in the data, creates the constraint and sets its
 * operator, value and obligation codes.
 */
package com.quadaza.mowbly.android.policy;

import com.quadaza.mowbly.policy.constraint.Array;
import com.quadaza.mowbly.policy.constraint.Constraint;
import com.quadaza.mowbly.policy.constraint.ConstraintBuildException;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinition;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitionsProvider;
import com.quadaza.mowbly.policy.constraint.Constraints;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConstraintsBuilder implements ConstraintsBuilder {

	@Override
	public Constraints build(ConstraintDefinitionsProvider provider, String data) throws ConstraintBuildException {
		
		// Returned empty when the provider has no definitions or when the data names none of them.
		Constraints constraints = new Constraints();
		
		try {
			JSONObject json = new JSONObject(data);
			
			// Only keys that match a definition name are read; any other keys in the data are
			// ignored.
			ConstraintDefinitions constraintDefs = provider.getDefinitions();
			if(constraintDefs != null){
				Enumeration<ConstraintDefinition> constraintDefsEnum = constraintDefs.values().elements();
				while(constraintDefsEnum.hasMoreElements()){
					ConstraintDefinition constraintDef = constraintDefsEnum.nextElement();
					String key = constraintDef.getName();
					if(json.has(key)){
						// Each matched entry must be an object with "operator", "value" and
						// "obligations". A missing field throws JSONException, which becomes
						// ConstraintBuildException.
						JSONObject constraintData = json.getJSONObject(key);
						Constraint c;
						try {
							c = constraintDef.create();
						} catch (InstantiationException e) {
							throw new ConstraintBuildException(e);
						} catch (IllegalAccessException e) {
							throw new ConstraintBuildException(e);
						}

						c.setOperator(constraintData.getString("operator"));
						
						// Booleans and strings keep their type. Integer and Long both become long,
						// so 5 becomes 5L. A JSON array becomes an Array of its elements as they
						// are. Any other type, such as a Double or an object, leaves the cloud
						// value null.
						Object value = constraintData.get("value");
						Object processVal = null;
						if(value instanceof Boolean)
							processVal = constraintData.getBoolean("value");
						else if(value instanceof Long){
							processVal = ((Long)value).longValue();
						}else if(value instanceof Integer){
							processVal = ((Integer)value).longValue();
						}else if(value instanceof String){
							processVal = String.valueOf(value);
						}else if(value instanceof JSONArray){
							JSONArray valArray = (JSONArray)value;
							int length = valArray.length();
							Array arrayValue = new Array();
							for(int i=0; i<length; i++) {
								arrayValue.add(valArray.get(i));
							}
							
							processVal = arrayValue;
						}
						c.setCloudValue(processVal);
						JSONArray obligationsArr = constraintData.getJSONArray("obligations");
						int ol = obligationsArr.length();
						// Obligation codes are copied in order. For example, [1,2] gives {1,2}; an
						// element that is not a number throws JSONException.
						int[] intArray = new int[ol];
						for(int i=0; i<ol; i++)
							intArray[i] = obligationsArr.getInt(i);
						c.setObligations(intArray);
						constraints.add(c);
					}
				}
				
			}

		} catch (JSONException e) {
			// Wrapping JSONException here also covers data that is not valid JSON at all.
			throw new ConstraintBuildException(e);
		}
		
		return constraints;
	}

}
