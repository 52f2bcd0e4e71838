// Stand-in for Firebase Auth's AuthResult: what a sign-in gives, the signed-in user.
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {
    }
}
