<html><head><title>Admin menu</title></head><body>
<h1>Admin menu</h1>
<p><a href="logout">Log out</a></p>
</body></html>
