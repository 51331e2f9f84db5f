// Stand-in for Firebase Auth's class of that name: the outcome of a sign-in.
package com.google.firebase.auth;

public class AuthResult {

    AuthResult() {
    }
}
