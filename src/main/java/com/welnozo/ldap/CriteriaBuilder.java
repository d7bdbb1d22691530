package com.welnozo.ldap;

class CriteriaBuilder {

    static char criteriaStart = '(';
    static char criteriaEnd = ')';
    static String fieldExpStart = "(cn=";
    static char fieldExpEnd = ')';
    static char operatorOr = '|';
    static char operatorAnd = '&';

    public static String criteriaOr(String[] fields) {
        return criteria(fields, operatorOr);
    }

    public static String criteriaAnd(String[] fields) {
        return criteria(fields, operatorAnd);
    }
    
    private static String criteria(String[] fields, char operator) {
        StringBuffer filter = new StringBuffer();
        
        filter.append(criteriaStart);
        filter.append(operator);
        
        for(int numIndex = 0; numIndex < fields.length; numIndex++) {
            filter.append(fieldExpStart);
            filter.append(escapeValue(fields[numIndex]));
            filter.append(fieldExpEnd);
        }
        
        filter.append(criteriaEnd);
        
        return filter.toString();
        
    }

    // escapes the special characters of an LDAP search filter value (RFC 4515)
    static String escapeValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer escaped = new StringBuffer();
        for (int charIndex = 0; charIndex < value.length(); charIndex++) {
            char current = value.charAt(charIndex);
            switch (current) {
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\u0000': escaped.append("\\00"); break;
                default: escaped.append(current);
            }
        }
        return escaped.toString();
    }

    public static void main(String[] args) {
        String[] bankIds = {"1000001", "1000002"};
        System.out.println(criteriaOr(bankIds));
    }
}
