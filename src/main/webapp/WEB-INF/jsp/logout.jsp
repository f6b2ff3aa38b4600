<html><head><title>Logout</title></head><body>
<p>You are logged out. <a href="login">Log in again</a></p>
</body></html>
