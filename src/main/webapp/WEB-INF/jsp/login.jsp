<html><head><title>Login</title></head><body>
<h1>Login</h1>
<form method="post" action="login">
	<label>Username <input name="username"></label>
	<label>Password <input name="password" type="password"></label>
	<button type="submit">Log in</button>
</form>
</body></html>
